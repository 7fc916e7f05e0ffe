/*
 * Reads an RDF description of a user into a Jena model and turns it into a contributor item,
 * either a new one or changes to an existing one. Both public entry points first call getSubjects
 * to choose the person and account subjects and reject any photo property. They then copy the FOAF
 * name, nick and mailbox and an archived flag onto the contributor and save it. Afterwards
 * addExtensionsToDetails turns typed extension entries into contributor details, which are
 * attached only when at least one extension exists. Saving and attaching both go through the
 * optional save helper; without it the items come back unsaved.
 */
package com.ibm.team.jfs.users.service.serialize.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.ResIterator;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.ResourceFactory;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.shared.PropertyNotFoundException;
import com.ibm.team.jfs.app.http.util.DateUtil;
import com.ibm.team.jfs.app.http.util.UriUtil;
import com.ibm.team.jfs.users.service.internal.Messages;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorDetails;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.Contributor;
import org.eclipse.osgi.util.NLS;

import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.text.ParseException;

@SuppressWarnings("restriction")
public class RDFDeserializer extends AbstractDeserializer
{
    private static final String FOAF_URL = "http://xmlns.com/foaf/0.1/"; //$NON-NLS-1$
    private static final String JFS_URL = "http://galbenia.net/xmlns/prod/jazz/jfs/1.0/"; //$NON-NLS-1$
    private static final String JAZZ_URL = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
    private static final String EXT_URL = "http://galbenia.net/xmlns/foundation/1.0/"; //$NON-NLS-1$
    
    private static final Property FOAF_NAME_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "name"); //$NON-NLS-1$
    private static final Property FOAF_NICK_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "nick"); //$NON-NLS-1$
    private static final Property FOAF_MBOX_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "mbox"); //$NON-NLS-1$
    /**
     * A subject carrying this property becomes the account resource in getSubjects, unless it also
     * carries a nick.
     */
    private static final Property FOAF_PRIMARY_TOPIC_PROPERTY = ResourceFactory.createProperty(FOAF_URL, "primaryTopic"); //$NON-NLS-1$
    /**
     * Only checked for presence on the account resource; either deserializer throws if it is
     * there.
     */
    private static final Property JFS_PHOTO_PROPERTY = ResourceFactory.createProperty(JFS_URL, "photo"); //$NON-NLS-1$
    /**
     * Read from the user resource, and only when the account resource has no
     * JAZZ_ARCHIVED_PROPERTY.
     */
    private static final Property JFS_ARCHIVED_PROPERTY = ResourceFactory.createProperty(JFS_URL, "archived"); //$NON-NLS-1$
    private static final Property JAZZ_ARCHIVED_PROPERTY = ResourceFactory.createProperty(JAZZ_URL, "archived"); //$NON-NLS-1$
    /**
     * Each value of this property on the user resource is a node that must carry the type, key and
     * value properties below.
     */
    private static final Property EXTENSION_PROPERTY = ResourceFactory.createProperty(EXT_URL, "extension"); //$NON-NLS-1$
    private static final Property EXTENSION_TYPE_PROPERTY = ResourceFactory.createProperty(EXT_URL, "type"); //$NON-NLS-1$
    private static final Property EXTENSION_KEY_PROPERTY = ResourceFactory.createProperty(EXT_URL, "key"); //$NON-NLS-1$
    private static final Property EXTENSION_VALUE_PROPERTY = ResourceFactory.createProperty(EXT_URL, "value"); //$NON-NLS-1$
    
    /**
     * Matched exactly against an extension's type string; an extension whose type matches none of
     * these is skipped without error.
     */
    private static final String TYPE_BIG_DECIMAL = "bigDecimal"; //$NON-NLS-1$
    private static final String TYPE_BOOLEAN = "boolean"; //$NON-NLS-1$
    private static final String TYPE_INTEGER = "integer"; //$NON-NLS-1$
    private static final String TYPE_LARGE_STRING = "largeString"; //$NON-NLS-1$
    private static final String TYPE_LONG = "long"; //$NON-NLS-1$
    private static final String TYPE_MEDIUM_STRING = "mediumString"; //$NON-NLS-1$
    private static final String TYPE_SMALL_STRING = "smallString"; //$NON-NLS-1$
    private static final String TYPE_TIMESTAMP = "timestamp"; //$NON-NLS-1$
    
    private static final String MAILTO_PREFIX = "mailto:"; //$NON-NLS-1$
    /**
     * Message key whose text is bound with the unparsed timestamp string when DateUtil rejects it.
     */
    private static final String MSGID_ERROR_PARSING_TIMESTAMP = "RDFDeserializer.ErrorParsingTimestamp"; //$NON-NLS-1$
    
    /**
     * May be null, in which case saveContributor and setContributorDetails return their input
     * unchanged.
     */
    private IUserDeserializer.IDeserializerSaveHelper saveHelper;
    
    RDFDeserializer(String mType, IUserDeserializer.IDeserializerSaveHelper saveHelper)
    {
        super(mType);
        this.saveHelper = saveHelper;
    }
    
    /**
     * Builds a new contributor from the RDF in reader; unlike deserializeWorkingCopy, name, nick
     * and mbox are all required here.
     */
    public IContributor deserializeNewUser(Reader reader) throws SerializeException, TeamRepositoryException
    {
        if (reader == null)
        {
            throw new IllegalArgumentException("reader must not be null"); //$NON-NLS-1$
        }
        
        // No userId is known yet, so only a subject with a nick can become the person.
        Resource[] subjects = getSubjects(reader, null);
        Resource userResource = subjects[0];
        Resource accountResource = subjects[1];
        
        // access to photo must be done with photo/ URL
        if (accountResource.getProperty(JFS_PHOTO_PROPERTY) != null)
        {
            throw new UnsupportedOperationException("To add a photo to a user, please use the url /account/photo/<userid>");
        }
        
        String name;
        String nick;
        String mbox;
        // A missing name, nick or mbox surfaces as a SerializeException wrapping Jena's
        // PropertyNotFoundException.
        try
        {
            name = userResource.getRequiredProperty(FOAF_NAME_PROPERTY).getString();
            nick = userResource.getRequiredProperty(FOAF_NICK_PROPERTY).getString();
            mbox = userResource.getRequiredProperty(FOAF_MBOX_PROPERTY).getResource().toString();
        }
        catch (PropertyNotFoundException e)
        {
            throw new SerializeException("Missing required property", e);
        }
        
        IContributor contributor = (IContributor) IContributor.ITEM_TYPE.createItem();
        // Each value is trimmed before it is stored, so " a " is stored as "a".
        contributor.setName(name.trim());
        contributor.setEmailAddress(convertEmail(mbox.trim()));
        contributor.setUserId(nick.trim());
        
        // archived flag: prefer the account resource, else the user resource
        {
            // When the RDF has no primaryTopic subject, accountResource and userResource are the
            // same subject, so both lookups read one resource.
            Statement stmt = accountResource.getProperty(JAZZ_ARCHIVED_PROPERTY);
            if (stmt == null) {
                // fall back to the JFS archived property
                stmt = userResource.getProperty(JFS_ARCHIVED_PROPERTY);
            }
            if (stmt != null) {
                boolean archived = stmt.getBoolean();
                contributor.setArchived(archived);
            }
        }
        // The contributor is saved before details are attached, so the details go onto whatever
        // item the helper returned.
        contributor = saveContributor(contributor);
        
        // Returns null when the user resource has no extension statements, and then no details are
        // set.
        IContributorDetails details = addExtensionsToDetails(userResource, null);
        if (details != null) {
            contributor = setContributorDetails(contributor, details);
        }
    
        return contributor;
    }
    
    /**
     * Applies the RDF in reader to an existing user; absent properties leave fields unchanged,
     * while empty ones unset them.
     */
    public IContributor deserializeWorkingCopy(IContributor user, IContributorDetails details, Reader reader) throws SerializeException,
        TeamRepositoryException
    {
        if (user == null)
        {
            throw new IllegalArgumentException("user must not be null"); //$NON-NLS-1$
        }
        if (reader == null)
        {
            throw new IllegalArgumentException("reader must not be null"); //$NON-NLS-1$
        }
        
        // Passing the userId lets a subject without a nick still be taken as the person if its URI
        // ends in the encoded userId.
        Resource[] subjects = getSubjects(reader, user.getUserId());
        Resource userResource = subjects[0];
        Resource accountResource = subjects[1];
        
        // check for nick (userid)
        {
            Statement stmt = userResource.getProperty(FOAF_NICK_PROPERTY);
            if (stmt != null) {
                String incomingUserId = stmt.getString();
                // A nick equal to the stored userId is allowed and ignored; any other value stops
                // the update before anything is changed.
                if (incomingUserId != null && !incomingUserId.equals(user.getUserId())) {
                    throw new UnsupportedOperationException("May not change userId");
                }
            }
        }
        
        // access to photo must be done with photo/ URL
        if (accountResource.getProperty(JFS_PHOTO_PROPERTY) != null)
        {
            throw new UnsupportedOperationException("To add/change a photo for a user, please use the url /account/photo/<userid>");
        }
        
        // work on a working copy of the passed in item
        Contributor contribWorkingCopy;
        // The cast requires the item to be a Contributor; an existing working copy is edited in
        // place, otherwise a new one is obtained.
        if (user.isWorkingCopy()) {
        	contribWorkingCopy = (Contributor) user;
        } else {
        	contribWorkingCopy = (Contributor) user.getWorkingCopy();
        }
        
        // name
        Statement stmt = userResource.getProperty(FOAF_NAME_PROPERTY);
        if (stmt != null) {
            String name = stmt.getString();
            // An empty name literal clears the name rather than storing "".
            if (name != null && !name.equals("")) {
                contribWorkingCopy.setName(name.trim());
            } else {
                contribWorkingCopy.unsetName();
            }
        }
        
        // mailbox
        stmt = userResource.getProperty(FOAF_MBOX_PROPERTY);
        if (stmt != null) {
            String mbox = stmt.getResource().toString();
            // As with the name, an empty mailbox clears the stored address.
            if (mbox != null && !mbox.equals("")) {
                contribWorkingCopy.setEmailAddress(convertEmail(mbox.trim()));
            } else {
                contribWorkingCopy.unsetEmailAddress();
            }
        }
        
        // archived flag: prefer the account resource, else the user resource
        {
            stmt = accountResource.getProperty(JAZZ_ARCHIVED_PROPERTY);
            if (stmt == null) {
                // fall back to the JFS archived property
                stmt = userResource.getProperty(JFS_ARCHIVED_PROPERTY);
            }
            if (stmt != null) {
                boolean archived = stmt.getBoolean();
                contribWorkingCopy.setArchived(archived);
            }
        }
        // The save helper's result replaces the working copy, so later steps act on the saved
        // item.
        contribWorkingCopy = (Contributor) saveContributor(contribWorkingCopy);
        
        // When extensions exist, the incoming details are replaced by an updated working copy;
        // otherwise details becomes null and the existing details are not touched.
        details = addExtensionsToDetails(userResource, details);
        if (details != null) {
            contribWorkingCopy = (Contributor) setContributorDetails(contribWorkingCopy, details);
        }
        
        return contribWorkingCopy;
    }

    /**
     * Delegates to the save helper when there is one; otherwise the unsaved item is the result.
     */
    private IContributor saveContributor(IContributor contrib) throws TeamRepositoryException
    {
        if (saveHelper != null)
        {
            return saveHelper.saveContributor(contrib);
        }
        
        return contrib;
    }
    
    /**
     * Same pattern as saveContributor: without a helper the details are never attached and contrib
     * comes back unchanged.
     */
    private IContributor setContributorDetails(IContributor contrib, IContributorDetails details) throws TeamRepositoryException {
        if (saveHelper != null)
        {
            return saveHelper.setContributorDetails(contrib, details);
        }
        
        return contrib;
    }

    /**
     * Builds details from every extension node of userResource, starting from a working copy of
     * details when given, or a fresh item.
     */
    private IContributorDetails addExtensionsToDetails(Resource userResource, IContributorDetails details) throws SerializeException {
        StmtIterator iter = userResource.listProperties(EXTENSION_PROPERTY);
        // Checking before creating anything means a user without extensions yields null, not an
        // empty details item.
        if (!iter.hasNext()) {
            return null;
        }
        
        IContributorDetails newDetails;
        if (details == null) {
            newDetails = (IContributorDetails) IContributorDetails.ITEM_TYPE.createItem();
        } else {
            newDetails = (IContributorDetails) details.getWorkingCopy();
        }
        
        while (iter.hasNext()) {
            Statement stmt = iter.nextStatement();
            Resource stmtResource = stmt.getResource();
            
            // Any missing type, key or value throws Jena's PropertyNotFoundException, which is not
            // wrapped in SerializeException.
            String type = stmtResource.getRequiredProperty(EXTENSION_TYPE_PROPERTY).getString();
            String key = stmtResource.getRequiredProperty(EXTENSION_KEY_PROPERTY).getString();
            String valueString = stmtResource.getRequiredProperty(EXTENSION_VALUE_PROPERTY).getString();
            
            if (TYPE_BIG_DECIMAL.equals(type)) {
                // Number parsing errors here and for integer and long propagate as
                // NumberFormatException; for example "1.5" fails as integer but is accepted as
                // bigDecimal.
                BigDecimal bigDecimalValue = new BigDecimal(valueString);
                newDetails.setBigDecimalExtension(key, bigDecimalValue);
                
            } else if (TYPE_BOOLEAN.equals(type)) {
                // Any value other than "true", ignoring case, becomes false, so "yes" stores
                // false.
                Boolean booleanValue = Boolean.parseBoolean(valueString);
                newDetails.setBooleanExtension(key, booleanValue);
                
            } else if (TYPE_INTEGER.equals(type)) {
                Integer intValue = Integer.parseInt(valueString);
                newDetails.setIntExtension(key, intValue);
                
            } else if (TYPE_LARGE_STRING.equals(type)) {
                newDetails.setLargeStringExtension(key, valueString);
                
            } else if (TYPE_LONG.equals(type)) {
                Long longValue = Long.parseLong(valueString);
                newDetails.setLongExtension(key, longValue);
                
            } else if (TYPE_MEDIUM_STRING.equals(type)) {
                newDetails.setMediumStringExtension(key, valueString);
                
            } else if (TYPE_SMALL_STRING.equals(type)) {
                newDetails.setStringExtension(key, valueString);
                
            } else if (TYPE_TIMESTAMP.equals(type)) {
                Timestamp timestampValue;
                try {
                    timestampValue = DateUtil.parseTimeISO8601(valueString);
                } catch (ParseException e) {
                    // The failing raw value is inserted into the localized message so the caller
                    // sees what was rejected.
                    String message = NLS.bind(Messages.getServerString(MSGID_ERROR_PARSING_TIMESTAMP), valueString);
                    throw new SerializeException(message, e);
                }
                newDetails.setTimestampExtension(key, timestampValue);
            }
        }
        
        return newDetails;
    }

    /**
     * Return an array of:
     *   person resource:  resource that is the person
     *   account resource:  resource that is the account (might be same as person)
     * 
     * @param reader - reader to get
     * @param userId 
     * @return Resource array with person resource and account resource
     * @throws SerializeException
     * @throws TeamRepositoryException
     */
    private Resource[] getSubjects(Reader reader, String userId) throws SerializeException, TeamRepositoryException
    {
        // The whole reader is parsed as RDF/XML into an in-memory model; the empty base leaves
        // relative URIs unresolved against any server location.
        Model model = ModelFactory.createDefaultModel();
        model.read(reader, ""); //$NON-NLS-1$
        Resource person = null;
        Resource account = null;
        // Subjects are scanned in model order, and a later match overwrites an earlier one, so
        // with two nick subjects the last one seen becomes the person.
        for (ResIterator it = model.listSubjects(); it.hasNext();)
        {
            Resource resource = it.next();
            // A nick takes priority: a subject with both nick and primaryTopic is only treated as
            // the person.
            if (resource.hasProperty(FOAF_NICK_PROPERTY)) {
                person = resource;
            } else if (resource.hasProperty(FOAF_PRIMARY_TOPIC_PROPERTY)) {
                account = resource;
            } else if (userId != null) {
                // check about - if it matches, hit it
                String about = resource.getURI();
                if (about != null) {
                    // convert userId to URL encoding
                    String encodedUserId;
                    try {
                        // URLEncoder writes spaces as '+', so they are changed to "%20" to match
                        // URI escaping; userId "x y" becomes "x%20y".
                        encodedUserId = URLEncoder.encode(userId, "UTF-8").replace("+", "%20");
                    } catch (UnsupportedEncodingException e) {
                        throw new TeamRepositoryException(e.getMessage());
                    }
                    // A trailing slash is accepted as well, so subjects ending in ".../x%20y" and
                    // ".../x%20y/" both match userId "x y".
                    if (about.endsWith(encodedUserId) || about.endsWith(encodedUserId + "/")) {
                        person = resource;
                    }
                }
            }
        }
        
        // Without a person subject neither deserializer can continue, so this is reported as a
        // SerializeException.
        if (person == null) {
            throw new SerializeException("Expected a person resource");
        }
        // RDF with no primaryTopic subject puts account properties on the person itself.
        if (account == null) {
            account = person;
        }
        
        // Callers rely on this order: index 0 is the person, index 1 the account.
        return new Resource[] { person, account };
    }

    /**
     * Turns an mbox URI into a bare e-mail address. Percent-escapes are decoded, and a '+' stays a
     * '+', before "mailto:" is stripped, so an escaped prefix is stripped too.
     */
    private String convertEmail(String unconverted) {
        String converted = UriUtil.decode(unconverted);
        if (converted.startsWith(MAILTO_PREFIX)) {
            converted = converted.substring(MAILTO_PREFIX.length());
        }

        return converted;
    }
}
