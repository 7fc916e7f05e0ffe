package com.ibm.team.jfs.users.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.BadURIException;
import com.hp.hpl.jena.shared.JenaException;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.MediaRange;
import com.ibm.team.jfs.app.query.InvalidQuerySyntax;
import com.ibm.team.jfs.app.query.QueryHelper;
import com.ibm.team.jfs.app.query.ast.Eq;
import com.ibm.team.jfs.app.query.ast.Eqw;
import com.ibm.team.jfs.app.query.ast.Gte;
import com.ibm.team.jfs.app.query.ast.Node;
import com.ibm.team.jfs.app.query.ast.Query;
import com.ibm.team.jfs.app.query.ast.Union;
import org.eclipse.osgi.util.NLS;
import com.ibm.team.jfs.app.xml.atom.AtomGenerator;
import com.ibm.team.jfs.app.xml.atom.Feed;
import com.ibm.team.jfs.app.xml.atom.IAtomEntryAdapter;
import com.ibm.team.jfs.app.xml.util.XmlUtil;
import com.ibm.team.jfs.app.xml.util.XmlWriter;
import com.ibm.team.jfs.internal.http.Http;
import com.ibm.team.jfs.resource.service.internal.util.HttpResourceUtil;
import com.ibm.team.jfs.resource.service.internal.util.ItemResultWrapper;
import com.ibm.team.jfs.users.service.IContributorService;
import com.ibm.team.jfs.users.service.previews.internal.UserCompactRenderingRepresentation;
import com.ibm.team.jfs.users.service.previews.internal.UserCompactRenderingWriter;
import com.ibm.team.jfs.users.service.previews.internal.UserPreview;
import com.ibm.team.repository.common.IContent;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.IItem;
import com.ibm.team.repository.common.IItemHandle;
import com.ibm.team.repository.common.InvalidContributorNameException;
import com.ibm.team.repository.common.LineDelimiter;
import com.ibm.team.repository.common.PermissionDeniedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.UUID;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IBooleanField;
import com.ibm.team.repository.common.query.ast.IDateTimeField;
import com.ibm.team.repository.common.query.ast.IStringField;
import com.ibm.team.repository.common.utils.HashCode;
import com.ibm.team.repository.service.IContentService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRawService;
import com.ibm.team.repository.service.internal.IInternalTransactionService;
import com.ibm.team.jfs.users.service.serialize.internal.ContributorRdfModel;
import com.ibm.team.jfs.users.service.serialize.internal.IUserDeserializer;
import com.ibm.team.jfs.users.service.serialize.internal.SerializeException;
import com.ibm.team.repository.service.internal.util.ImageHelper;
import com.ibm.team.repository.service.permission.SecurityHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.xml.sax.SAXException;

public class ContributorService extends TeamRawService implements IContributorService {
    
    /**
     * The LIKE escape character shared by getUserQuery and escape(); both rely on it being the
     * same.
     */
    private static final char ESCAPE_CHAR = '/';
    private static final String UNDERSCORE_CHAR = "_";
    private static final String ESCAPED_UNDERSCORE_CHAR = ESCAPE_CHAR + UNDERSCORE_CHAR;

    private static final String SMALL_PREVIEW = "smallPreview"; //$NON-NLS-1$
    private static final String LARGE_PREVIEW = "largePreview"; //$NON-NLS-1$

    private static final String PHOTO_URL_SECTION = "photo"; //$NON-NLS-1$
    private static final String PHOTO_URL_SECTION_SLASH = PHOTO_URL_SECTION + "/"; //$NON-NLS-1$

    private static final String EMPTY = ""; //$NON-NLS-1$
    private static final String CT_RDF_XML = "application/rdf+xml"; //$NON-NLS-1$
    private static final String CT_XML = "application/xml"; //$NON-NLS-1$
    private static final String CT_TEXT_XML = "text/xml"; //$NON-NLS-1$
    private static final String CT_NTRIPLES = "application/ntriples"; //$NON-NLS-1$
    private static final String CT_ATOM_FEED = "application/atom+xml;type=feed"; //$NON-NLS-1$
    private static final String CT_ATOM = "application/atom+xml"; //$NON-NLS-1$
    private static final String CT_COMPACT_RENDERING = "application/x-jazz-compact-rendering"; //$NON-NLS-1$
    private static final String CT_TEXT_HTML = "text/html"; //$NON-NLS-1$

    /**
     * Adapts one contributor to an Atom feed entry. The entry id is the contributor's state id,
     * not its item id.
     */
    private class ContributorAtomEntry implements IAtomEntryAdapter {

        private final IContributor user;
        private final ContributorService service;
        private final String uriBase;
        private final boolean withExtensions;

        public ContributorAtomEntry(ContributorService service, IContributor user, String uriBase, boolean withExtensions) {
            super();
            this.user = user;
            this.service = service;
            this.uriBase = uriBase;
            this.withExtensions = withExtensions;
        }

        public String getAlternateLink() {
            return getSelfLink();
        }

        public String getContentSourceUrl() {
            return null;
        }

        public String getContentType() {
            return CT_RDF_XML;
        }
        
        private String getEncodedUserId() {
            return getEncoded(user.getUserId());
        }

        public String getId() {
            return user.getStateId().toString();
        }

        public String getSelfLink() {
            // uriBase carries no trailing slash (it ends in "users"), so the format adds one.
            return String.format("%s/%s", uriBase, getEncodedUserId()); //$NON-NLS-1$
        }

        public String getTitle() {
            return String.format("Jazz user %s", user.getName()); //$NON-NLS-1$
        }
        
        public String getUpdated() {
            return XmlUtil.toXmlString(user.modified());
        }
        
        /**
         * Failures are logged as warnings and the entry's content is left out, so the rest of the
         * feed is still produced.
         */
        @SuppressWarnings("nls")
        public void writeContent(XmlWriter writer) {
            ByteArrayOutputStream baos = null;
            try {
                // Generate the RDF for the entry.
                Model model = service.makeRdf(user, getSelfLink(), withExtensions);

                // Declare namespace prefixes.
                Map<String, String> nsMap = new HashMap<String, String>();
                // Declares the foaf prefix so the written RDF uses foaf: for those terms.
                nsMap.put("foaf", "http://xmlns.com/foaf/0.1/");
                model.setNsPrefixes(nsMap);

                // Write out the RDF XML.
                baos = new ByteArrayOutputStream();
                writeRdfXml(model, baos);
                writer.characters(baos.toString("UTF-8"), false);
            } catch (BadURIException ex) {
                service.getLog().warn(ex.getMessage(), ex);
            } catch (IOException ex) {
                service.getLog().warn(ex.getMessage(), ex);
            } catch (SAXException ex) {
                service.getLog().warn(ex.getMessage(), ex);
            } catch (TeamRepositoryException ex) {
                service.getLog().warn(ex.getMessage(), ex);
            } finally {
                // Always close the output stream
                if (baos != null) {
                    try {
                        baos.close();
                    } catch (IOException e) {
                        service.getLog().warn(e.getMessage(), e);
                    }
                }
            }
        }
    };
    
    /**
     * Pairs the uploaded temp file with the content type taken from the request header.
     */
    private class FileInfo {
        public String contentType;
        public File file;

        public FileInfo(String contentType, File file) {
            this.contentType = contentType;
            this.file = file;
        }
    }

    /*
     * Replaces every occurrence of the placeholder in the written bytes with the value.
     */
    private class RdfXmlOutputStream extends OutputStream {

    	/**
    	 * Count of leading placeholder bytes matched so far and held back. It stays in [0,
    	 * placeholder.length): on a full match the value is written and it resets to 0.
    	 */
    	private int placeHolderIndex = 0;
    	private byte[] placeholder;
    	private byte[] value;
    	private OutputStream delegate;

    	/**
    	 * Both strings are compared as their UTF-8 bytes.
    	 */
    	public RdfXmlOutputStream(String placeholder, String value, OutputStream delegate) {
    		this.delegate = delegate;
    		try {
	    		this.placeholder = placeholder.getBytes("UTF-8"); //$NON-NLS-1$
	    		this.value = value.getBytes("UTF-8"); //$NON-NLS-1$
    		} catch (UnsupportedEncodingException e) {
    			/* Without a placeholder, bytes are passed through unchanged */
    			this.placeholder = null;
    		}
    	}

		/**
		 * OutputStream.close does nothing itself. Held bytes are not written on close, only by
		 * flush or writePendingBytes.
		 */
		public void close() throws IOException {
			super.close();
			delegate.close();
		}

		/**
		 * Held bytes are written before flushing, so a placeholder is only replaced when all its
		 * bytes arrive between flushes.
		 */
		public void flush() throws IOException {
			writePendingBytes();
			super.flush();
			delegate.flush();
		}

		/**
		 * Goes through OutputStream's default array write, which calls write(int) per byte, so
		 * every byte passes through the matcher.
		 */
		public void write(byte[] b, int off, int len) throws IOException {
			if (placeholder != null) {
				super.write(b, off, len);
			} else {
				delegate.write(b, off, len);
			}
		}

		public void write(byte[] b) throws IOException {
			if (placeholder != null) {
				super.write(b);
			} else {
				delegate.write(b);
			}
		}

		/**
		 * Byte-wise matcher. With placeholder "ab" and value "T", writing "xaby" sends "x", "T",
		 * "y". Writing "aay" sends "a" when the second "a" breaks the match, then that "a" and
		 * "y". The byte that breaks a match is written directly and is not tested as the start of
		 * a new match.
		 */
		public void write(int b) throws IOException {
			if (placeholder != null) {
				if (placeholder[placeHolderIndex] == b) {
					placeHolderIndex++;
					if (placeHolderIndex == placeholder.length) {
						delegate.write(value);
						placeHolderIndex = 0;
					}
				} else {
					if (placeHolderIndex > 0) {
						delegate.write(placeholder, 0, placeHolderIndex);
						placeHolderIndex = 0;
					}
					delegate.write(b);
				}
			} else {
				delegate.write(b);
			}
		}

		public void writePendingBytes() throws IOException {
			if (placeholder != null && placeHolderIndex > 0) {
				delegate.write(placeholder, 0, placeHolderIndex);
				placeHolderIndex = 0;
			}
		}

    }

    private static final MediaRange MEDIA_RDF_XML             = new MediaRange(CT_RDF_XML            , null, null, null);
    private static final MediaRange MEDIA_XML                 = new MediaRange(CT_XML                , null, null, null);
    private static final MediaRange MEDIA_TEXT_XML            = new MediaRange(CT_TEXT_XML           , null, null, null);
    private static final MediaRange MEDIA_NTRIPLES            = new MediaRange(CT_NTRIPLES           , null, null, null);
    private static final MediaRange MEDIA_ATOM          = new MediaRange(CT_ATOM         , null, null, null);
    private static final MediaRange MEDIA_COMPACT_RENDERING   = new MediaRange(CT_COMPACT_RENDERING  , null, null, null);
    private static final MediaRange MEDIA_HTML                = new MediaRange(CT_TEXT_HTML          , null, null, null);

    private static final String HTTP_ACCEPT      = "Accept";       //$NON-NLS-1$
    private static final String HTTP_CONTENT_TYPE= "Content-Type"; //$NON-NLS-1$

    private static final String PARM_QUERY       = "query";        //$NON-NLS-1$
    private static final String PARM_EXTENSIONS  = "withExtensions";//$NON-NLS-1$
    private static final String PARM_IGNORE_CASE = "ignoreCase";   //$NON-NLS-1$

    /**
     * When set, UserService sends reads to the account resource and refuses writes; this version
     * has no setter, so it stays false.
     */
    protected boolean redirect;
    
    private static Map<String,Integer> predicates;

    private static final int PRED_MBOX = 1;
    private static final int PRED_NAME = 2;
    private static final int PRED_NICK = 4;
    private static final int PRED_MODIFIED = 8;
    private static final int QUERY_PAGE_SIZE = 256;

    static {
        predicates = new HashMap<String,Integer> (7);
        predicates.put("foaf:mbox"  , new Integer(PRED_MBOX));  //$NON-NLS-1$
        predicates.put("foaf:name"  , new Integer(PRED_NAME));  //$NON-NLS-1$
        predicates.put("foaf:nick"  , new Integer(PRED_NICK));  //$NON-NLS-1$
        predicates.put("since"      , new Integer(PRED_MODIFIED)); //$NON-NLS-1$
        predicates = Collections.unmodifiableMap(predicates);
    }

    /**
     * Determine if the specified identifier is a legal property name for
     * a user query.
     * @param s String containing the property name.
     * @return True if s is a valid predicate name.
     */
    public static boolean isValidPredicate(String s) {
        return predicates.containsKey(s);
    }
    
    /*
     * Convert a date found in a query expression.
     */
    private static Timestamp parseDate(String text) throws ParseException {
        // First, strip off the type indicator.
        String s = text;
        int ndx = s.indexOf('^');
        if (ndx != -1) { s = s.substring(0, ndx); }
        if (s.startsWith("\"")) { s = s.substring(1);}//$NON-NLS-1$
        if (s.endsWith("\"")) { s = s.substring(0,s.length()-1);}//$NON-NLS-1$
        return DateUtil.parseTimeISO8601(s);
    }

    /**
     * Query strings are not decoded by standard Java HTTP infrastructure. To 
     * cope, we transform all '+' characters to spaces.
     */
    private String decodePlusToSpace(String text) {
        return text.replace('+', ' ');
    }
    
    protected void doGetOrHead(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        if (uri != null) {
            String encoding = request.getCharacterEncoding();
            // Falls back to UTF-8 when the request names no encoding or a blank one.
            if ((encoding == null) || encoding.trim().equals(EMPTY)) encoding = "UTF-8"; //$NON-NLS-1$

            /**
             * Obtain optional parameters from the query string.
             * <ul>
             * <li>query - An AtomPub enterprise query specifier.</li>
             * <li>format - Overrides the Accept header.</li>
             * <li>withExtensions - If false, extension predicates are left out of the profile.</li>
             * <li>ignoreCase - If true, the query ignores case.</li>
             * </ul>
             */
            String query         = null;
            String format        = null;
            boolean withExtensions = false;
            boolean ignoreCase = false;
            if (request.getQueryString() != null) {
                HashMap<String,String[]> parms = Http.parseQueryString(request.getQueryString(), encoding);
                String extensionsParm = (parms.get(PARM_EXTENSIONS)  != null) ? parms.get(PARM_EXTENSIONS)  [0] : null;
                // Any value whose lowercase form does not start with "f" turns the flag on.
                // "true", "yes", "1" and even an empty value enable it; "false" or "F" do not.
                // Only the first value of a repeated parameter is read.
                if ((extensionsParm != null) && !extensionsParm.toLowerCase().startsWith("f")) { //$NON-NLS-1$
                    withExtensions = true;
                }
                query         = (parms.get(PARM_QUERY)         != null) ? parms.get(PARM_QUERY)         [0] : null;
                format        = (parms.get("format")         != null) ? parms.get("format")         [0] : null;
                String ignoreCaseParm = (parms.get(PARM_IGNORE_CASE)         != null) ? parms.get(PARM_IGNORE_CASE)         [0] : null;
                // Same on/off rule as withExtensions.
                if ((ignoreCaseParm != null) && !ignoreCaseParm.toLowerCase().startsWith("f")) { //$NON-NLS-1$
                    ignoreCase = true;
                }
            }
            // format takes the place of the Accept header. A remaining "%2B" is turned into "+",
            // so format=application/rdf%2Bxml selects RDF/XML.
            String acceptContentType = (format == null) ? request.getHeader(HTTP_ACCEPT) : format.replace("%2B","+"); //$NON-NLS-1$
            /* Decode the URI. */
            String requestURI  = request.getRequestURI();
            // Offset of the first segment after the context root and "users/". Example: with a
            // context root of "/ctx/", "/ctx/users/alice/smallPreview" gives {"alice",
            // "smallPreview"} and "/ctx/users/" gives no segments.
            int firstSegmentStart = getRepositoryContextRoot().length()+"users/".length(); //$NON-NLS-1$
            String[] segments;
            if (firstSegmentStart < requestURI.length()) {
                segments = requestURI.substring(firstSegmentStart).split("/"); //$NON-NLS-1$
            } else {
                segments = new String[0];
            }
            
            /* If no segments, this is a query request */
            if (segments.length == 0) {
                /* Query */
                if (query != null) {
                    // A query with no Accept header or format is answered as an Atom feed.
                    if (acceptContentType == null) {
                        acceptContentType = CT_ATOM_FEED;
                    }
                    MediaRange[] mediaRanges = MediaRange.parse(acceptContentType);
                    // Ranges are tried in the order the client listed them. The first that matches
                    // Atom, application/xml or text/xml runs the query; if none matches, 406.
                    for (int i = 0; i < mediaRanges.length; i++) {
                        MediaRange mediaRange = mediaRanges[i];
                        // Attempt to match each recognized media type in order of preference.
                        if (MediaRange.contentRangesMatch(mediaRange, MEDIA_ATOM) ||
                            (MediaRange.contentRangesMatch(mediaRange, MEDIA_XML)) ||
                            (MediaRange.contentRangesMatch(mediaRange, MEDIA_TEXT_XML))) {
                            // Execute the query and emit the results.
                            performQuery(query, request, response, withExtensions, ignoreCase);
                            return;
                        }
                    }
                    response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
                    return;
                }
                // A collection request without a query parameter gets 405.
                response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
                return;
            }

            // Read back the user data.
            IContributor contributor = null;
            try {
                // Pick the user component of the URI
                String name = Http.decodeURI(segments[0], request);
                contributor = getUserNamed(name);
            } catch (TeamRepositoryException ex) {
                getLog().error(Messages.getServerString("ContributorService.error.user-not-found"), ex);  //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            if (contributor == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            }

            String contributorURI = null;
            Model rdf = null;
            try {
                String userServiceURL = getPublicRepositoryURL()+"users/"; //$NON-NLS-1$
                // contributorURI keeps the raw user id for the compact rendering, while the RDF
                // subject uses the encoded id.
                contributorURI = userServiceURL+contributor.getUserId();
                String encodedURI = userServiceURL+Http.encodeSafeUri(contributor.getUserId());
                rdf = makeRdf(contributor, encodedURI, withExtensions);
            } catch (TeamRepositoryException ex) {
                getLog().error(EMPTY, ex);
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }

            // A user resource with no Accept header or format is answered as RDF/XML.
            if (acceptContentType == null) acceptContentType = CT_RDF_XML;
            MediaRange[] mediaRanges = MediaRange.parse(acceptContentType);
            // The first recognized range wins. For HTML, a second segment renders a preview;
            // previewType stays null when that segment is neither preview name. HTML without a
            // second segment redirects with 302 to the web profile.
            for (int i = 0; i < mediaRanges.length; i++) {
                MediaRange mediaRange = mediaRanges[i];
                if (MediaRange.contentRangesMatch(mediaRange, MEDIA_HTML)) {
                    if (segments.length>1) {
                        HttpResourceUtil.setETag(response, contributor);
                        // Emitting HTML for a user
                        UserPreview userPreview = new UserPreview(getPublicRepositoryURL());
                        String previewType = null;
                        if (LARGE_PREVIEW.equals(segments[1])) {
                            previewType = LARGE_PREVIEW;
                        } else if (SMALL_PREVIEW.equals(segments[1])) {
                            previewType = SMALL_PREVIEW;
                        }
                        userPreview.setLanguage(request.getLocale().getLanguage());
                        userPreview.write(rdf, response, previewType);
                        response.getOutputStream().flush();
                        return;
                    } else {
                        Http.setLocation(response, getWebViewURL(contributor));
                        response.setStatus(HttpServletResponse.SC_FOUND);
                        return;
                    }
                } else if (MediaRange.contentRangesMatch(mediaRange, MEDIA_RDF_XML)) {
                    response.setHeader(HTTP_CONTENT_TYPE, CT_RDF_XML);
                    HttpResourceUtil.setETag(response, contributor);
                    // Emitting RDF/XML
                    OutputStream outputStream = response.getOutputStream();
                    writeRdfXml(rdf, outputStream);
                    outputStream.flush();
                    return;
                } else if (MediaRange.contentRangesMatch(mediaRange, MEDIA_COMPACT_RENDERING)) {
                    Http.setContentTypeAndCharset(response, CT_COMPACT_RENDERING);
                    HttpResourceUtil.setETag(response, contributor);
                    // Emitting compact HTML for a user
                    UserCompactRenderingRepresentation representation = new UserCompactRenderingRepresentation(contributor, contributorURI, getPublicRepositoryURL());
                    try {
                        UserCompactRenderingWriter writer = new UserCompactRenderingWriter(representation, response);
                        writer.write();
                    } catch (TeamRepositoryException exception) {
                        String message = Messages.getServerString("ContributorService.error.compact-rendering"); //$NON-NLS-1$
                        String oopsMessage = NLS.bind(message, contributor.getName());
                        getLog().error(oopsMessage, exception);
                        response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                    }
                    response.getOutputStream().flush();
                    return;
                } else if (MediaRange.contentRangesMatch(mediaRange, MEDIA_NTRIPLES)) {
                    response.setHeader(HTTP_CONTENT_TYPE, CT_NTRIPLES);
                    HttpResourceUtil.setETag(response, contributor);
                    // Emitting N-Triples
                    rdf.write(response.getOutputStream(), "N-TRIPLE"); //$NON-NLS-1$
                    response.getOutputStream().flush();
                    return;
                }
            }
            // None of the listed ranges is supported.
            response.sendError(HttpServletResponse.SC_NOT_ACCEPTABLE);
            return;
        }
        // A null uri gets 405.
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
        return;
    }
    
    /**
     * Serves the photo for "photo/<userId>". When isGet is false (HEAD) the same headers are sent
     * without the body. The content-fetch check runs first, so a refused request gets the warning
     * page and no lookup is done. Every early return has already written its response.
     */
    private void doPhotoGet(String uri, HttpServletRequest request, HttpServletResponse response, boolean isGet) throws IOException {
        if (!isValidPhotoRequest(request, response)) {
            return;
        }

        IContributor contrib = getContributorFromPhotoUri(uri, request, response);
        if (contrib == null) {
            return;
        }

        // Get the contributor details
        IContributorDetails details;
        try {
            details = getUserDetails(contrib);
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.fetch-user-details-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, contrib.getUserId());
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        
        // There has to be a details and photo
        if (details == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, Messages.getClientString("ContributorService.error.MissingUsersPhoto1")); //$NON-NLS-1$
            return;
        }
        IContent photoContent = details.getPhoto();
        if (photoContent == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND, Messages.getClientString("ContributorService.error.MissingUsersPhoto2")); //$NON-NLS-1$
            return;
        }

        // Set the photo's content type
        response.setContentType(photoContent.getContentType());
        
        // Add the contributor details' ETag so that it can be tracked
        HttpResourceUtil.setETag(response, details);
        
        if (isGet) {
            // For a get, write the photo content out
            OutputStream responseStream = response.getOutputStream();
            try {
                getContentService().retrieveContent(photoContent, responseStream);
            } catch (TeamRepositoryException e) {
                // Log and send an error
                String message = Messages.getServerString("ContributorService.error.retrieve-photo-content-error"); //$NON-NLS-1$
                String errorMessage = NLS.bind(message, contrib.getUserId());
                getLog().error(errorMessage, e);

                // Once committed, sendError would throw IllegalStateException, so only the status
                // is set.
                if (response.isCommitted()) {
                    // the response is already committed, so only set the status
                    responseStream.flush();
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } else {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                return;
            }
        }
        
        // Flush the response
        response.getOutputStream().flush();
    }
    
    /**
     * The uploaded photo is stored before the details are read. The ETag check applies only when
     * details already exist; a first photo creates new details without one.
     */
    private void doPhotoPut(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        IContributor contrib = getContributorFromPhotoUri(uri, request, response);
        if (contrib == null) {
            return;
        }
        
        IContent content = savePhotoContent(request, response);
        if (content == null) {
            return;
        }

        IContributorDetails details;
        try {
            details = getUserDetails(contrib);
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.fetch-user-details-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, contrib.getUserId());
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        
        // Get a working copy of the details or create a new one if there was none
        if (details == null) {
            // There was no details. Make a new one
            details = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
        } else {
            // Validate that you are updating the latest resource
            if (!validateUpdatingLatestResource(request, response, details)) {
                return;
            }
            // Get a working copy of the details
            details = (IContributorDetails) details.getWorkingCopy();
        }
        
        // Set the photo
        details.setPhoto(content);
        
        // Save the details
        try {
            details = getRepoContributorService().setContributorDetails(contrib, details);
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.set-user-details-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, contrib.getUserId());
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        
        // Add the contributor details' ETag so that it can be tracked
        HttpResourceUtil.setETag(response, details);
        
        // Flush the response
        response.getOutputStream().flush();
    }
    
    /**
     * Prefixes each ESCAPE_CHAR, '%' and '_' with ESCAPE_CHAR so a LIKE match treats them literally
     * rather than as wildcards. Example: "a_b%" becomes "a/_b/%". Null stays null.
     */
    private String escape(String text) {
        if (text == null) {
            return null;
        }
        return text.replace(String.valueOf(ESCAPE_CHAR), ESCAPE_CHAR + String.valueOf(ESCAPE_CHAR)).replace("%", ESCAPE_CHAR + "%") //$NON-NLS-1$ //$NON-NLS-2$
                .replace(UNDERSCORE_CHAR, ESCAPED_UNDERSCORE_CHAR);
    }


    private IContentService getContentService() {
        return getService(IContentService.class);
    }
    
    /**
     * Exactly one non-empty segment is allowed. "alice" and "/alice/" are accepted; "a/b" or an
     * empty uri answer 400. A failed lookup answers 404 here, not 500.
     */
    private IContributor getContribFromPutUri(String uri, HttpServletResponse response) throws IOException {
        String[] uriSplit = uri.split("/"); //$NON-NLS-1$
        
        String userId = null;
        
        for (int i = 0; i < uriSplit.length; ++i) {
            if (uriSplit[i].length() > 0) {
                if (userId != null) { // only one non-empty segment is allowed
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }
                
                userId = uriSplit[i];
            }
        }
        
        if (userId == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }
        
        // Query strings are not decoded by standard Java
        // HTTP infrastructure:
        userId = decodePlusToSpace(userId);
        
        IContributor contrib;
        try {
            contrib = getUserNamed(userId);
        } catch (TeamRepositoryException e) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
         
        if (contrib == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }

        return contrib;
    }
    
    private IContributor getContributorFromPhotoUri(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Parse the uri to get the user id
        String user = getUserIdFromPhotoUri(uri, request);
        if (user == null) {
            // Missing user
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return null;
        }

        // Get the contributor
        IContributor contrib;
        try {
            contrib = getUserNamed(user);
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.fetch-user-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, user);
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        }
        
        // If we didn't find a contributor, then there should be a 404 (Not
        // Found)
        if (contrib == null) {
            response.sendError(HttpServletResponse.SC_NOT_FOUND,
                    NLS.bind(Messages.getClientString("ContributorService.error.UnknownUser"), user)); //$NON-NLS-1$
            return null;
        }
        
        return contrib;
    }
    
    private IUserDeserializer.IDeserializerSaveHelper getDeserializerSaveHelper(final boolean newUser) {
        // Both operations go through the repository contributor service. setContributorDetails
        // returns the freshly fetched contributor, not the details.
        return new IUserDeserializer.IDeserializerSaveHelper() {
            public IContributor saveContributor(IContributor contrib) throws TeamRepositoryException {
                /* Reject new user ids that would change when URL encoded, before they are saved. */
                String userId = contrib.getUserId();
                // URLEncoder leaves only ASCII letters, digits, '.', '-', '*' and '_' unchanged, in
                // any encoding. Any other character, including a space, changes the encoded form and
                // POST answers 400.
                if (newUser && userId != null && !userId.equals(URLEncoder.encode(userId, StandardCharsets.UTF_8))) {
                    throw new InvalidContributorNameException(Messages.getServerString("ContributorService.error.user-with-invalid-chars")); //$NON-NLS-1$
                }
                return getRepoContributorService().saveContributor(contrib);
            }

            public IContributor setContributorDetails(IContributorHandle contrib, IContributorDetails details) throws TeamRepositoryException {
                getRepoContributorService().setContributorDetails(contrib, details);
                // The contributor details won't be returned, so fetch the contributor.
                return (IContributor) getRepositoryItemService().fetchItem(contrib, IRepositoryItemService.COMPLETE);
            }
        };
    }
    
    /**
     * Utility to return an encoded version of the specified String
     * @param value String to encode
     * @return String containing encoded version of the argument.
     */
    protected String getEncoded(String value) {
        return Http.encodeSafeUri(value);
    }
    
    private IInternalTransactionService getInternalTransactionService() {
        return getService(IInternalTransactionService.class);
    }
    
    com.ibm.team.repository.common.service.IContributorService getRepoContributorService() {
        return getService(com.ibm.team.repository.common.service.IContributorService.class);
    }
    
    IRepositoryItemService getRepositoryItemService() {
        return getService(IRepositoryItemService.class);
    }

    /**
     * @param contributor - Contributor whose details you are trying to get.
     * @return IContributorDetails object associated with the passed contributor
     * @throws TeamRepositoryException
     */
    protected IContributorDetails getUserDetails(IContributor contributor) throws TeamRepositoryException {
        // Null when the contributor has no details. Callers treat that as a missing photo, or
        // create new details.
        IContributorDetails details = null;
        if (contributor.getDetails() != null) {
            details = (IContributorDetails) getRepositoryItemService().fetchItem(contributor.getDetails(), IRepositoryItemService.COMPLETE);
        }
        return details;
    }

    /**
     * Example: "photo/alice" gives "alice", and "photo/alice/x" also gives "alice". "photo" alone
     * or another first segment gives null. '+' becomes a space.
     */
    private String getUserIdFromPhotoUri(String uri, HttpServletRequest request) {
        String[] segments = uri.split("/"); //$NON-NLS-1$
        if (segments.length < 2) {
            // The user id is missing
            return null;
        }
        if (!PHOTO_URL_SECTION.equals(segments[0])) {
            // The first segment is not photo (something must be wrong with the uri)
            return null;
        }
        return decodePlusToSpace(segments[1]);
    }

    /**
     * Obtain the first non-archived user whose user id matches the specified name.
     * The match ignores case if case-sensitive user ids are not supported.
     * @param name String containing the value to query for.
     * @return IContributor or null if the name is not found.
     */
    protected IContributor getUserNamed(String name) throws TeamRepositoryException {
        // Matches on user id only, with result limit 0. When several users match, the first
        // fetched is returned.
        IItemQuery query = getUserQuery(PRED_NICK, 0, !isCaseSensitiveUserIdSupported());
        IServerQueryService queryService = getService(IServerQueryService.class);
        IItemQueryResult aResult = queryService.queryItems(query, new Object[] {escape(name)});
        try {
	        IItemHandle[] handles = aResult.toHandleArray();
	        // No match returns null, which the callers answer with 404.
	        if (handles.length == 0) {
	            return null;
	        }
	        IRepositoryItemService itemService = getService(IRepositoryItemService.class);
	        IItem[] items = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);
	        return (IContributor) items[0];
        } finally {
        	aResult.close();
        }
    }
    
    /**
     * Generate an IItemQuery object which returns non-archived IContributor items matching
     * the specified spec.
     * @param key The set of fields which must be matched in the returned user objects. These fields are:
     * <ul>
     * <li>PRED_MBOX - e-mail address</li>
     * <li>PRED_NAME - Full name</li>
     * <li>PRED_NICK - User id</li>
     * <li>PRED_MODIFIED - Modified on or after</li>
     * </ul>
     * @param resultLimit If non-zero, the maximum number of items to return.
     * @param ignoreCase If true, the string fields are matched ignoring case.
     * @return IItemQuery object which can be used to obtain non-archived Users matching the
     * specification
     */
    @SuppressWarnings("unchecked")
    protected IItemQuery getUserQuery(int key, int resultLimit, boolean ignoreCase) {
        // Filters are added in the fixed order mbox, name, nick, modified. The values given to
        // queryItems must follow that order, with one value per set bit. The archived filter takes
        // no argument. String fields use LIKE with ESCAPE_CHAR, matching escape().
        BaseContributorQueryModel.ContributorQueryModel cqm = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery) IItemQuery.FACTORY.newInstance(cqm);

        // Only unarchived items should be fetched.
        IBooleanField archived = cqm.archived();
        query.filter(archived._eq(new Boolean(false)));
        
        if ((key & PRED_MBOX) > 0) {
            IStringField field = cqm.emailAddress();
            if (!ignoreCase) {
                query.filter(field._like(query.newStringArg(), ESCAPE_CHAR));
            } else {
                query.filter(field._ignoreCaseLike(query.newStringArg(), ESCAPE_CHAR));
            }
        }
        if ((key & PRED_NAME) > 0) {
            IStringField field = cqm.name();
            if (!ignoreCase) {
                query.filter(field._like(query.newStringArg(), ESCAPE_CHAR));
            } else {
                query.filter(field._ignoreCaseLike(query.newStringArg(), ESCAPE_CHAR));
            }
        }
        if ((key & PRED_NICK) > 0) {
            // User id of the contributor
            IStringField field = cqm.userId();
            if (!ignoreCase) {
                query.filter(field._like(query.newStringArg(), ESCAPE_CHAR));
            } else {
                query.filter(field._ignoreCaseLike(query.newStringArg(), ESCAPE_CHAR));
            }
        }
        if ((key & PRED_MODIFIED) > 0) {
            IDateTimeField field = cqm.modified();
            query.filter(field._gtOrEq(query.newDateTimeArg()));
        }
        query.setResultLimit(resultLimit);
        return query;
    }

    private String getWebViewURL(IContributor contributor) {
        String base = getPublicRepositoryURL();
        // Makes sure exactly one slash precedes "admin". The profile is addressed by item id.
        if (!base.endsWith("/")) base = base+'/'; //$NON-NLS-1$
        return base+"admin#action=com.ibm.team.repository.viewUserProfile&itemId=" + contributor.getItemId().getUuidValue(); //$NON-NLS-1$
    }

    private boolean isCaseSensitiveUserIdSupported() {
        return getRepoContributorService().isCaseSensitiveLoginSupported();
    }

    private boolean isPhotoRequest(String uri) {
        // A longer uri has at least one character after the slash. "photo/" by itself goes down
        // the user path.
        if (uri.startsWith(PHOTO_URL_SECTION_SLASH) && uri.length() > PHOTO_URL_SECTION_SLASH.length()) {
            return true;
        }
        return false;
    }
    
    private boolean isValidPhotoFormat(File tempFile) throws IOException {
        return ImageHelper.validate(tempFile);
    }
    
    private boolean isValidPhotoRequest(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // If a direct content fetch is not safe, show the content warning instead.
        if (!SecurityHelper.isSafeToAllowDirectContentFetch(request)) {
            SecurityHelper.showContentWarningDialog(request, response);
            return false;
        }
        return true;
    }

    /**
     * Construct an RDF Model of the IContributor and its IContributorDetails.
     * @param contributor - IContributor item you want an RDF representation of
     * @param uri - Base URI to be used in producing RDF.
     * @param withExtensions - If false, extension predicates are left out of the profile.
     * @return Model object referencing the RDF version of the contributor.
     * @throws TeamRepositoryException
     */
    protected Model makeRdf(IContributor contributor, String uri, boolean withExtensions) throws TeamRepositoryException {
        // Details are fetched again on every call.
        IContributorDetails details = getUserDetails(contributor);
        ContributorRdfModel model = new ContributorRdfModel(contributor,
                details,
                uri,
                getPublicRepositoryURL(),
                withExtensions,
                null);
        return model.makeRdf();
    }

    public void perform_DELETE(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));

        if (isPhotoRequest(uri)) {
            doPhotoGet(uri, request, response, true);
            return;
        } else if (validateRequest(uri, request, response)) {
            doGetOrHead(uri, request, response);
        }
    }

    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));

        if (isPhotoRequest(uri)) {
            doPhotoGet(uri, request, response, false);
            return;
        } else if (validateRequest(uri, request, response)) {
            doGetOrHead(uri, request, response);
        }
    }

    /**
     * POST is only accepted on the collection itself, i.e. with an empty uri. The narrower
     * exceptions are caught before TeamRepositoryException, so they answer 400 or 403 rather than
     * 500.
     */
    public void perform_POST(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
            return;
        }

        if (!validatePostRequest(uri, request, response)) {
            return;
        }
        
        IUserDeserializer deserializer;
        IContributor newContrib = null;

        try {
            deserializer = IUserDeserializer.FACTORY.newInstance(request.getContentType(), getDeserializerSaveHelper(true));
        } catch (UnsupportedOperationException e) {
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
    
        try {
            newContrib = deserializer.deserializeNewUser(request.getReader());
        } catch (SerializeException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } catch (JenaException je) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, je.getMessage());
            return;
        } catch (InvalidContributorNameException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, e.getMessage());
            return;
        } catch (PermissionDeniedException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.save-new-user-error"); //$NON-NLS-1$
            getLog().error(message, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }

        // Add the new contributor's ETag so that it can be tracked
        HttpResourceUtil.setETag(response, newContrib);
        
        // Created
        response.setStatus(HttpServletResponse.SC_CREATED);
    }

    // The uri of the PUT is the user id, or photo/ followed by the user id
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            HttpResourceUtil.assertPublicUrlIsSet(getService(IServerDescriptionService.class));
        } catch (JfsHttpException e) {
            response.sendError(e.getStatusCode(), e.getMessage());
            return;
        }

        // Photo PUTs take their own path and skip the non-empty-uri check.
        if (isPhotoRequest(uri)) {
            doPhotoPut(uri, request, response);
            return;
        } else if (!validatePutRequest(uri, request, response)) {
            return;
        }
        
        // If it is not the photo then it is an update of the contributor
        IUserDeserializer deserializer;

        // The deserializer is chosen before the user lookup, so an unsupported content type
        // answers 415 even for an unknown user.
        try {
            deserializer = IUserDeserializer.FACTORY.newInstance(request.getContentType(), getDeserializerSaveHelper(false));
        } catch (UnsupportedOperationException e) {
            response.sendError(HttpServletResponse.SC_UNSUPPORTED_MEDIA_TYPE);
            return;
        }
        
        IContributor existingContrib= null;
        // Get user with the matching id
        existingContrib = getContribFromPutUri(uri, response);
        if (existingContrib == null) {
            return;
        }
        
        // Validate that you are updating the latest resource
        if (!validateUpdatingLatestResource(request, response, existingContrib)) {
            return;
        }
        
        // If there is no error yet, proceed with trying to save the user
        // and the associated contributor details
        IContributor contrib = null;
        try {
            contrib = deserializer.deserializeWorkingCopy(existingContrib, getUserDetails(existingContrib), request.getReader());
        } catch (UnsupportedOperationException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (SerializeException e) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        } catch (PermissionDeniedException e) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN);
            return;
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.save-user-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, existingContrib.getUserId());
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        }
        
        // Add the new contributor's ETag so that it can be tracked
        HttpResourceUtil.setETag(response, contrib);
        
        // Flush the response
        response.getOutputStream().flush();
    }

    /**
     * Perform an Atom Service query.
     * @param query String containing the query expression.
     * @param request HttpServletRequest object containing current HTTP request.
     * @param response HttpServletResponse object to be used to return response.
     * @param withExtensions If true, extended predicates are returned in each Contributor.
     * @param ignoreCase If true, string values are matched ignoring case.
     * @throws IOException
     */
    protected void performQuery(String query, HttpServletRequest request, HttpServletResponse response, boolean withExtensions, boolean ignoreCase)
    throws IOException
    {
        QueryHelper qh = new QueryHelper();
        Query parsed = null;
        try {
            parsed = qh.parseInputQueryUnencoded(query);
        } catch (InvalidQuerySyntax ex) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, ex.getMessage());
            return;
        }
        
        /*
         * Reject queries that contain a union.
         */
        Iterator<Node> iterator = parsed.iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            if (node instanceof Union) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return;
            }
        }
        // Each valid predicate adds its own bit and property names are distinct, so the sum equals
        // the bitwise OR that getUserQuery tests. Example: a query on foaf:name and since gives 2
        // + 8 = 10, which adds the name and modified filters.
        int queryModelKey = 0;
        /*
         * Verify that all of the predicates in the query are valid properties for
         * use in a user query.
         */
        for (String p : parsed.getDistinctPropertyNames()) {
            if (!isValidPredicate(p)) {
                String errMsg = Messages.getClientString("ContributorService.error.query-parse-error-1"); //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
                return;
            }
            queryModelKey += predicates.get(p).intValue();
        }
        if (queryModelKey == 0) {
            String errMsg = Messages.getClientString("ContributorService.error.query-parse-error-2"); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
            return;
        }
        // Slots [0..2] are used for string args, slot 3 for the date.
        String[] queryValues = new String[predicates.size()];
        int count = 0; // the number of arguments we actually use.
        iterator = parsed.iterator();
        while (iterator.hasNext()) {
            Node node = iterator.next();
            if (node instanceof Eq) {
                Eq eq = (Eq)node;
                String pred = eq.getPropertyName();
                int ndx = predicates.get(pred).intValue();
                switch(ndx) {
                case PRED_MBOX: // mbox
                    queryValues[0] = escape(eq.getValue());
                    ++count;
                    break;
                case PRED_NAME: // name
                    queryValues[1] = escape(eq.getValue());
                    ++count;
                    break;
                case PRED_NICK: // nickname
                    queryValues[2] = escape(eq.getValue());
                    ++count;
                    break;
                default:
                }
            } else if (node instanceof Eqw) {
                Eqw eqw = (Eqw)node;
                String pred = eqw.getPropertyName();
                int ndx = predicates.get(pred).intValue();
                switch(ndx) {
                case PRED_MBOX: // mbox
                    // escape runs before '*' becomes '%', so the added '%' stays a wildcard while
                    // underscores from the value stay literal. Example: a_b* becomes a/_b%.
                    queryValues[0] = escape(eqw.getValue()).replace('*','%');
                    ++count;
                    break;
                case PRED_NAME: // name
                    queryValues[1] = escape(eqw.getValue()).replace('*','%');
                    ++count;
                    break;
                case PRED_NICK: // nickname
                    queryValues[2] = escape(eqw.getValue()).replace('*','%');
                    ++count;
                    break;
                default:
                }
            } else if (node instanceof Gte) {
                Gte gte = (Gte)node;
                String pred = gte.getPropertyName();
                int ndx = predicates.get(pred).intValue();
                switch(ndx) {
                case PRED_MODIFIED: // modified
                    queryValues[3] = gte.getValue();
                    ++count;
                    break;
                default:
                }
            }
        }
        
        Object[] values = new Object[count];
        count = 0;

        // Copies the filled slots into values in slot order, skipping empty ones, so argument
        // positions line up with the filters. Example: with only foaf:name and since set, values
        // becomes {name, date}.
        for (int i = 0; i < queryValues.length; ++i) {
            String text = queryValues[i];
            Object o = null;
            if (text != null) {
                // Slot 3 holds the since value and must become a Timestamp for the date argument.
                // Unparseable text answers 400 with the text and the parser message.
                if (i==3) {
                    try {
                        o = parseDate(text); 
                    } catch (ParseException pe) {
                        String errMsg = NLS.bind(Messages.getClientString("ContributorService.error.query-date-error"), text, pe.getMessage());  //$NON-NLS-1$
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
                        return;
                    }
                } else {
                    // Quoted and angle-bracketed values lose their first and last character.
                    if (text.startsWith("\"")) //$NON-NLS-1$
                        o = text.substring(1,text.length()-1);
                    else if (text.startsWith("<")) //$NON-NLS-1$
                        o = text.substring(1,text.length()-1);                    
                }
                values[count++] = o;
            }
        }

        // Construct the query.
        ByteArrayOutputStream baos = null;
        try {
            IItemQuery userQuery = getUserQuery(queryModelKey, 
                                                parsed.getLimit(), 
                                                ignoreCase || !isCaseSensitiveUserIdSupported());
            IServerQueryService queryService = getService(IServerQueryService.class);
            response.setHeader(HTTP_CONTENT_TYPE, CT_ATOM_FEED);
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            List<IAtomEntryAdapter> entries = new ArrayList<IAtomEntryAdapter>();
            String requestURL = getPublicRepositoryURL()+"users"; //$NON-NLS-1$

            // Run the query and process the results.
            ItemResultWrapper aResult = new ItemResultWrapper(queryService.queryItems(userQuery, values));
            try {
                /* Process the IItem list from the query in chunks. */
                IItemHandle[] handles = new IItemHandle[QUERY_PAGE_SIZE];
                while (aResult.hasNext()) {
                    handles = aResult.nextHandles(handles);
                    IItem[] items = itemService.fetchItems(handles, IRepositoryItemService.COMPLETE);

                    // Add an entry for each item, skipping null items with a warning.
                    for (int i = 0; i < items.length; i++) {
                        if (items[i] == null) {
                            getLog().warn(Messages.getServerString("ContributorService.warning.nullUserItem")); //$NON-NLS-1$
                        } else {
                            entries.add(new ContributorAtomEntry(this, (IContributor)items[i], requestURL, withExtensions));
                        }
                    }
                }
            } finally {
                // The result is closed even when fetching a page fails.
                aResult.close();
            }

            // Create the feed document.
            Feed feed = AtomGenerator.createFeed("Contributor Query", EMPTY, entries); //$NON-NLS-1$
            // The feed's updated time is the time the request is served.
            Timestamp nextUpdate = new Timestamp(System.currentTimeMillis());
            feed.setUpdated(DateUtil.formatTimeISO8601(nextUpdate));
            // The feed is rendered into memory first, so a SAXException can still be answered with
            // a 500 before any body bytes reach the client.
            baos = new ByteArrayOutputStream();
            try {
                feed.write(baos);
            } catch (SAXException ex) {
                getLog().error(Messages.getServerString("ContributorService.error.query-results-error"), ex);  //$NON-NLS-1$
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                return;
            }
        } catch (TeamRepositoryException ex) {
            getLog().error(Messages.getServerString("ContributorService.error.query-query-error"), ex); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return;
        } 
        // Reached only when every step above succeeded, so baos is set.
        response.getOutputStream().write(baos.toByteArray());
        response.getOutputStream().flush();
    }
    
    /**
     * The temp file is deleted whether validation and storing succeed or fail. A null return means
     * an error response was already sent.
     */
    private IContent savePhotoContent(HttpServletRequest request, HttpServletResponse response) throws IOException {
        FileInfo tempFile = savePhotoToTempFile(request);
        if (tempFile == null) {
            return null;
        }
        
        try {
            // check if the photo file has a valid photo format
            if (!isValidPhotoFormat(tempFile.file)) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                return null;
            }
            
            return saveTempFileContent(tempFile, response);
        } finally {
            tempFile.file.delete();
        }
    }
    
    private FileInfo savePhotoToTempFile(HttpServletRequest request) throws IOException {
        // Create a temp file where the image contents are saved
        File tempDir = new File(getContentService().getTemporaryDirectoryPath());
        // Creates the temporary directory if it does not exist. deleteOnExit is a backup to the
        // delete in savePhotoContent.
        tempDir.mkdirs();
        File tempFile = File.createTempFile("userPhoto_", null, tempDir); //$NON-NLS-1$
        tempFile.deleteOnExit();
        
        // Copy the request input stream into the temp file
        FileOutputStream out = new FileOutputStream(tempFile);
        InputStream in = request.getInputStream();
        byte[] buf = new byte[1024];
        int len;
        try {
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            // The caller never gets the file, so it is closed and deleted here.
            out.close();
            tempFile.delete();
            throw e;
        }
        out.close();
        in.close();
        return new FileInfo(request.getContentType(), tempFile);
    }

    /**
     * The hash needs its own pass over the file because storing consumes a second stream. The
     * length passed is the file's size.
     */
    private IContent saveTempFileContent(FileInfo tempFile, HttpServletResponse response) throws IOException {
        // Create the hash code
        FileInputStream hashStream = new FileInputStream(tempFile.file);
        HashCode contentHashCode;
        try {
            contentHashCode = HashCode.createHashCode(hashStream);
        } finally {
            hashStream.close();
        }
        
        // Create a new stream for the temp file
        InputStream tempInputStream = new FileInputStream(tempFile.file);
        try {
            // Save the content
            return getContentService().storeContent3(tempFile.contentType, "UTF-8", LineDelimiter.LINE_DELIMITER_NONE, tempInputStream, tempFile.file.length(), null, contentHashCode); //$NON-NLS-1$
        } catch (TeamRepositoryException e) {
            // Log and send an error
            String message = Messages.getServerString("ContributorService.error.save-temp-file-error"); //$NON-NLS-1$
            String errorMessage = NLS.bind(message, tempFile.file.getAbsolutePath());
            getLog().error(errorMessage, e);
            
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            return null;
        } finally {
            tempInputStream.close();
        }
    }
    
    private boolean validatePostRequest(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any non-empty uri is refused, since new users are posted to the collection.
        if (uri != null && !EMPTY.equals(uri)) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return false;
        }
        
        return true;
    }
    
    private boolean validatePutRequest(String uri, HttpServletRequest request, HttpServletResponse response) throws IOException {
        // An update needs a user id in the uri.
        if (uri == null || EMPTY.equals(uri)) {
            response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
            return false;            
        }
        
        return true;
    }
    
    /**
     * You can override this function to do any extra validation logic 
     * for the request
     */
    protected boolean validateRequest(String uri, HttpServletRequest request, HttpServletResponse response) {
        // Extension hook called before GET and HEAD on user resources; the default accepts every
        // request.
        return true;
    }
    
    /**
     * Optimistic concurrency check. The client must send the ETag it last received in a request
     * header literally named "ETag". A missing header answers 400; a value differing from the
     * current item's ETag answers 409.
     */
    private boolean validateUpdatingLatestResource(HttpServletRequest request, HttpServletResponse response, IItem currentItem) throws IOException {
        String expectedETag = request.getHeader("ETag"); //$NON-NLS-1$
        
        if (expectedETag == null) {
            String errMsg = Messages.getClientString("ContributorService.error.MissingEtagHeader"); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, errMsg);
            return false;            
        }
        
        // Get the ETag of the current item
        String actualETag = HttpResourceUtil.getETag(currentItem);
        
        if (!expectedETag.equals(actualETag)) {
            String errMsg = Messages.getClientString("ContributorService.error.AttemptedToUpdateStaleData"); //$NON-NLS-1$
            response.sendError(HttpServletResponse.SC_CONFLICT, errMsg);
            return false;
        }
        
        return true;
    }

    /**
     * Writes the model as abbreviated RDF/XML but keeps the foaf:Person type as an rdf:type
     * property element. The abbreviating writer may otherwise fold the type into the element name.
     * The first matching rdf:type statement is moved to an RDF-namespace property whose local name
     * is a fresh UUID. The wrapping stream rewrites that UUID back to "type", so the output reads
     * rdf:type. The model is changed in place: afterwards it holds the placeholder statement
     * instead of the original triple, so callers should not reuse it expecting rdf:type. With no
     * foaf:Person type statement the model is written unchanged. The caller's stream is never
     * closed here.
     */
    void writeRdfXml(Model rdf, OutputStream outputStream) throws IOException {
        /* Write the foaf:Person rdf:type under a placeholder property, then restore "type" in the output. */
        StmtIterator iterator = rdf.listStatements(null, RDF.type, rdf.createResource("http://xmlns.com/foaf/0.1/Person"));    //$NON-NLS-1$
        if (iterator.hasNext()) {
            Statement statement = iterator.next();
            // A random UUID value is used so its bytes are not expected to occur anywhere else in
            // the written output.
            String placeholder = UUID.generate().getUuidValue();
            rdf.add(statement.getSubject(), 
                    rdf.createProperty("http://www.w3.org/1999/02/22-rdf-syntax-ns#", placeholder),    //$NON-NLS-1$
                    statement.getObject());
            rdf.remove(statement);
            RdfXmlOutputStream rdfXmlOutputStream = new RdfXmlOutputStream(placeholder, "type", outputStream); //$NON-NLS-1$
            rdf.write(rdfXmlOutputStream, "RDF/XML-ABBREV");    //$NON-NLS-1$
            // Writes out any bytes still held back as a partial placeholder match at the end of
            // the output; without this call they would never reach the delegate.
            rdfXmlOutputStream.writePendingBytes();
        } else {
            rdf.write(outputStream, "RDF/XML-ABBREV");    //$NON-NLS-1$
        }
    }

}
