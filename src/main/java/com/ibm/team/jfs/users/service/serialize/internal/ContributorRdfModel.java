/*
 * Builds an in-memory Jena RDF graph describing one contributor as a FOAF person and serializes it
 * as RDF/XML. The constructor takes the contributor, optional details, the person URI, the
 * repository base, an extension switch and an optional account URI. makeRdf builds a new model on
 * each call. If an account URI is given, the archived flag and any extensions go on a separate
 * account resource that points back to the person; otherwise they go on the person. toXmlString
 * builds the model and writes it out. The two static encoders percent-encode e-mail addresses and
 * URI parts.
 */
package com.ibm.team.jfs.users.service.serialize.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.Resource;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.resource.service.internal.util.JFSConstants;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ContributorRdfModel {
	
	/**
	 * FOAF vocabulary terms, each built by appending the term name to this namespace.
	 */
	private final static String FOAF_URL = "http://xmlns.com/foaf/0.1/";
	private final static String FOAF_NAME = FOAF_URL + "name";
	private final static String FOAF_NICK = FOAF_URL + "nick";
	private final static String FOAF_MBOX = FOAF_URL + "mbox";
	private final static String FOAF_IMG = FOAF_URL + "img";

	public final static String FOAF_PERSON = FOAF_URL + "Person";
	public final static String FOAF_ONLINE_ACCOUNT = FOAF_URL + "OnlineAccount";
	private final static String FOAF_PRIMARY_TOPIC = FOAF_URL + "primaryTopic";
	private final static String FOAF_PREFIX = "foaf";
	
	/**
	 * Namespace for the extension blank nodes; each extension gets a type, key and value property.
	 */
	private final static String EXT_URL = "http://galbenia.net/xmlns/foundation/1.0/";
	private final static String EXT_EXTENSION = EXT_URL + "extension";
	private final static String EXT_TYPE = EXT_URL + "type";
	private final static String EXT_KEY = EXT_URL + "key";
	private final static String EXT_VALUE = EXT_URL + "value";
	
	/**
	 * Type tags written as the ext:type literal, one for each typed getter checked in makeRdf.
	 */
	private final static String TYPE_BIG_DECIMAL = "bigDecimal";
	private final static String TYPE_BOOLEAN = "boolean";
	private final static String TYPE_INTEGER = "integer";
	private final static String TYPE_LARGE_STRING = "largeString";
	private final static String TYPE_LONG = "long";
	private final static String TYPE_MEDIUM_STRING = "mediumString";
	private final static String TYPE_SMALL_STRING = "smallString";
	private final static String TYPE_TIMESTAMP = "timestamp";
	
	public final static String JFS_PREFIX = "jfs";
    public final static String JFS_URL = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/";
	
    private final static String JFS_ARCHIVED = JFS_URL + "archived";
	
	/**
	 * Joined to repoUrl and the encoded user id to give the photo URI.
	 */
	private final static String URL_PHOTO = "/users/photo/";
	
	private final IContributor contributor;
	private final IContributorDetails details;
	private final String uri;
	private final boolean withExtensions;
	private final String repoUrl;
	private final String accountURI;
	
	public ContributorRdfModel(IContributor contributor, IContributorDetails details, String userURI, String repoURL, boolean withExtensions, String _accountURI) {
		this.contributor = contributor;
		this.details = details;
		this.uri = userURI;
		// Only one trailing slash is removed, so "host/jts/" becomes "host/jts" and the photo path
		// joins with a single slash; repoURL must not be null, or endsWith throws.
		if (repoURL.endsWith("/")) {
			this.repoUrl = repoURL.substring(0, repoURL.length() - 1);
		} else {
			this.repoUrl = repoURL;
		}
		this.withExtensions = withExtensions;
		this.accountURI = _accountURI;
		
	}
	
	public Model makeRdf() {
		
		Model model = ModelFactory.createMemModelMaker()
				.createFreshModel();		
		
		// The person resource is typed foaf:Person.
		Resource userResource = model.createResource(uri, model.createResource(FOAF_PERSON));
		
		Resource acctResource = null;
		if (accountURI != null) {
			
			acctResource = model.createResource(accountURI, model.createResource(FOAF_ONLINE_ACCOUNT));
			// Here the archived flag goes on the account under the JFSConstants property, not the
			// local jfs:archived one used below.
			acctResource.addLiteral(model.createProperty(JFSConstants.JAZZ_ARCHIVED), contributor.isArchived());
			// Links the account back to the person through foaf:primaryTopic.
			acctResource.addProperty(model.createProperty(FOAF_PRIMARY_TOPIC), model.createResource(uri));
			
		} else {
			
			userResource.addLiteral(model.createProperty(JFS_ARCHIVED), contributor.isArchived());
			
		}
		
		userResource.addProperty(model.createProperty(FOAF_NAME), contributor.getName());
		userResource.addProperty(model.createProperty(FOAF_NICK), contributor.getUserId());
		String emailAddress = contributor.getEmailAddress();
		// Null or empty addresses add no mbox at all.
		if (emailAddress != null && !emailAddress.isEmpty()) {

			String mboxUri = String.format("mailto:%s", encodeEmailAddress(emailAddress));
			userResource.addProperty(model.createProperty(FOAF_MBOX), model.createResource(mboxUri));
		
		}

		// Without details there is no photo link and no extensions, even when withExtensions is
		// true.
		if (details != null) {
    	
			if (details.getPhoto() != null) {
    			
				// Returns "" if UTF-8 is not supported, which leaves the URI ending at
				// "/users/photo/".
				String encodedId = safeUrlEncoding(contributor.getUserId());

				// For example repoUrl "host/jts" and id "j doe" give
				// "host/jts/users/photo/j%20doe".
				String imgUri = String.format("%s%s%s", repoUrl, URL_PHOTO, encodedId);
				userResource.addProperty(model.createProperty(FOAF_IMG), model.createResource(imgUri));
			
			}

			if (withExtensions) {
    		
				Set<String> keys = details.getExtensionKeys();
				// Returning here gives the same model as the final return, since nothing else
				// follows the loop.
				if (keys.isEmpty()) return model;

				for (String extKey : keys) {
				
					// Each extension is a separate blank node attached to the account when
					// accountURI is set, else to the person.
					Resource ext = model.createResource();
					if (accountURI != null) {
						acctResource.addProperty(model.createProperty(EXT_EXTENSION), ext);
					} else {
						userResource.addProperty(model.createProperty(EXT_EXTENSION), ext);
					}
					Property prop_type = model.createProperty(EXT_TYPE);
					Property prop_key = model.createProperty(EXT_KEY);
					Property prop_value = model.createProperty(EXT_VALUE);
					String type = null;
					Object value =  null;
					// The checks run in a fixed order and the first type set for a key wins, so a
					// key gets exactly one type/key/value triple set.
					if (details.isBigDecimalExtensionSet(extKey)) {
						type = TYPE_BIG_DECIMAL;
						value = details.getBigDecimalExtension(extKey);
					} else if (details.isBooleanExtensionSet(extKey)) {
						type = TYPE_BOOLEAN;
						value = details.getBooleanExtension(extKey);
					} else if (details.isIntExtensionSet(extKey)) {
						type = TYPE_INTEGER;
						value = details.getIntExtension(extKey);
					} else if (details.isLargeStringExtensionSet(extKey)) {
						type = TYPE_LARGE_STRING;
						value = details.getLargeStringExtension(extKey);
					} else if (details.isLongExtensionSet(extKey)) {
						type = TYPE_LONG;
						value = details.getLongExtension(extKey);
					} else if (details.isMediumStringExtensionSet(extKey)) {
						type = TYPE_MEDIUM_STRING;
						value = details.getMediumStringExtension(extKey);
					} else if (details.isStringExtensionSet(extKey)) {
						type = TYPE_SMALL_STRING;
						value = details.getStringExtension(extKey);
					} else if (details.isTimestampExtensionSet(extKey)) {
						type = TYPE_TIMESTAMP;
						Timestamp t = details.getTimestampExtension(extKey);
						// Timestamps are stored as ISO 8601 text rather than through toString.
						value = DateUtil.formatTimeISO8601(t);
					} else {
						// A key with no typed value set gets no triples, but its blank node has
						// already been attached above, so it stays empty.
						continue;
					}
					ext.addProperty(prop_type, type);
					ext.addProperty(prop_key, extKey);
					// Every value, whatever its type, is written as a plain string literal, with
					// the type kept only in ext:type.
					ext.addProperty(prop_value, value.toString());
				}
			}
		}
		return model;
	}
	
	private String safeUrlEncoding(String str) {
		try {
			// URLEncoder turns spaces into '+', and the replace swaps them for "%20"; a literal
			// '+' has already become "%2B", so it is not affected.
			return URLEncoder.encode(str, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	public String toXmlString() throws UnsupportedEncodingException {
		
		// The model is rebuilt from the current contributor state on each call.
		Model model = makeRdf();
		
		Map<String, String> nsMap = new HashMap<String, String>();
		// Only the foaf prefix is registered, so the writer picks prefixes for the other
		// namespaces itself.
		nsMap.put(FOAF_PREFIX, FOAF_URL);
		model.setNsPrefixes(nsMap);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The abbreviated RDF/XML writer nests resources and uses attribute shorthand where it
		// can.
		model.write(baos, "RDF/XML-ABBREV");
		return baos.toString("UTF-8");
	}


	/**
	 * Splits at the first '@' and encodes each side on its own so the '@' stays literal; an
	 * address with no '@' is encoded as a whole.
	 */
	public static String encodeEmailAddress(String address) {
		int i = address.indexOf('@');
		if (i != -1)
			return encodeSafeUri(address.substring(0, i)) + '@' + encodeSafeUri(address.substring(i + 1));
		else
			return encodeSafeUri(address);
	}


	/**
	 * Unlike safeUrlEncoding, this returns the input unchanged if UTF-8 encoding fails, not "".
	 */
	public static String encodeSafeUri(String uri) {
		try {
			return URLEncoder.encode(uri, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 should always be supported, so we shouldn't get here
			return uri;
		}
	}
}
