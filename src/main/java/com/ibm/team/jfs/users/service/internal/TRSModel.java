/*
 * Builds one Jena RDF model that describes users as a tracked resource set and then serializes it.
 * The constructor registers the namespace prefixes and creates the vocabulary resources and
 * properties in that model. buildTrsDocument adds the top-level resource and links it to a base
 * and to a change log. buildChangeLogEntries fills a change log with creation and modification
 * events. buildTRSBasePage lists user URIs as members of a base page. Because every build call
 * adds to the same model and shares the change-log fields, write must be called last.
 */
package com.ibm.team.jfs.users.service.internal;

import com.hp.hpl.jena.rdf.model.Model;
import com.hp.hpl.jena.rdf.model.ModelFactory;
import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFList;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.vocabulary.RDF;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.service.IContributorService;

import java.util.List;

import javax.servlet.ServletOutputStream;

public class TRSModel {
	
	public static final String COLON = ":";
	public static final String URN = "urn";

	public static final String SLASH = "/";
	public static final String RDFS_NS = "http://www.w3.org/2000/01/rdf-schema#";
	public static final String RDFS_PREFIX = "rdfs";
	public static final String OSLC_PREFIX = "trs";
	public static final String OSLC_NS = "http://galbenia.net/ns/trs#";
	public static final String OSLC_TRS = OSLC_NS + "TrackedResourceSet";
	public static final String OSLC_TRS_BASE = OSLC_NS + "base";
	public static final String OSLC_TRS_CL_TYPE = OSLC_NS + "ChangeLog";
	public static final String OSLC_TRS_CHANGELOG = OSLC_NS + "changeLog";
	public static final String OSLC_CUTOFF_EVENT_PROP = OSLC_NS + "cutoffEvent";
	public static final String OSLC_NEXT_PAGE_PROP = OSLC_NS + "nextPage";
	public static final String OSLC_TRS_CHANGES = OSLC_NS + "changes";
	public static final String OSLC_TRS_CREATION_EVENT = OSLC_NS + "Creation";
	public static final String OSLC_TRS_MODIFICATION_EVENT = OSLC_NS + "Modification";
	public static final String OSLC_TRS_DELETION_EVENT = OSLC_NS + "Deletion";
	
	public static final String OSLC_TRS_CHANGED = OSLC_NS + "changed";
	public static final String OSLC_TRS_PREVIOUS = OSLC_NS + "previous";
	public static final String OSLC_TRS_ORDER = OSLC_NS + "order";
	
	public static final String TRS_SERVICE_ROOT = "trsUsers";
	public static final String TRS_BASE_ROOT = "base";
	public static final String TRS_CHANGELOG_ROOT = "changeLog";
	public static final String TRS_PAGE = "page";

	public static final String RDFS_TYPE = RDFS_NS + "type";
	public static final String RDFS_MEMBER = RDFS_NS + "member";
	
	private static final String QUESTION_MARK = "?";
	private static final String AND = "&";
	public static final String QS_TIMESTAMP = "ts";
	public static final String QS_TOKEN = "tk";
	private static final String EQUALS = "=";
	
	private Resource trsType;
	private Property trsBaseProp;
	private Property trsChangeLogProp;
	private Resource trsChangeLogType;
	private Resource trsChangeLog;
	private Property trsChangedProp;
	private RDFList trsChangeLogList;
	private Property	trsChangesProp;
	
	private Resource trsCreationEvent;
	private Resource trsModificationEvent;
	private Resource trsDeletionEvent;
	
	private Property trsCutoffEventProp;
	private Property trsNextPageProp;
	private Property trsOrderProp;
	private Property trsPreviousPageProp;
	private Property rdfsMemberProp;
	
	private String serverUrl;
	private IContributorService contributorService;

	/**
	 * One model per instance; every build call adds statements here, and write serializes all of
	 * them together.
	 */
	private Model model = ModelFactory.createDefaultModel();
	
	private TRSModel() {
	}
	
	/**
	 * The server URL must be set before any URL builder runs, because each builder starts from
	 * serverUrl.
	 */
	public TRSModel(String serverUrl, IContributorService contributorService) {
		this();
		setServerUrl(serverUrl);
		setContributorService(contributorService);
		initPrefixes();
		initResources();
	}
	
	private void initPrefixes() {
		model.setNsPrefix(OSLC_PREFIX, OSLC_NS);
		model.setNsPrefix(RDFS_PREFIX, RDFS_NS);
	}

	private void initResources() {
		trsType = model.createResource(OSLC_TRS);
		trsBaseProp = model.createProperty(OSLC_TRS_BASE);
		trsChangeLogProp = model.createProperty(OSLC_TRS_CHANGELOG);
		trsChangeLogType = model.createResource(OSLC_TRS_CL_TYPE);

		trsChangesProp = model.createProperty(OSLC_TRS_CHANGES);
		trsCutoffEventProp = model.createProperty(OSLC_CUTOFF_EVENT_PROP);
		rdfsMemberProp = model.createProperty(RDFS_MEMBER);
		trsNextPageProp = model.createProperty(OSLC_NEXT_PAGE_PROP);
		trsCreationEvent = model.createResource(OSLC_TRS_CREATION_EVENT);
		trsDeletionEvent = model.createResource(OSLC_TRS_DELETION_EVENT);
		trsModificationEvent = model.createResource(OSLC_TRS_MODIFICATION_EVENT);
		trsChangedProp = model.createProperty(OSLC_TRS_CHANGED);

		trsPreviousPageProp = model.createProperty(OSLC_TRS_PREVIOUS);
		trsOrderProp = model.createProperty(OSLC_TRS_ORDER);
	}
	
	/**
	 * For serverUrl "S" this gives "S/trsUsers"; every other URL below is built on top of it.
	 */
	private String getTrsServiceUrl() {
		return serverUrl + SLASH + TRS_SERVICE_ROOT;
	}

	private String getTrsBaseUrlWithoutTimestamp() {
		return getTrsServiceUrl() + SLASH + TRS_BASE_ROOT;
	}
	
	private String getTrsBaseUrl(long timestamp) {
		// For timestamp 42 this gives "S/trsUsers/base?ts=42".
		return getTrsBaseUrlWithoutTimestamp() + QUESTION_MARK + QS_TIMESTAMP + EQUALS + timestamp;
	}

	public String getTrsBasePageUrl(int page, long timestamp, String token) {
		// For page 2, timestamp 42 and token "abc" this gives
		// "S/trsUsers/base/page2?ts=42&tk=abc". The page number is appended right after "page"
		// with no separator.
		String url = getTrsBaseUrlWithoutTimestamp() + SLASH + TRS_PAGE + page + QUESTION_MARK + QS_TIMESTAMP + EQUALS + timestamp; 
		// A null token leaves out the tk parameter, so the first base page can be addressed
		// without one.
		if (token != null) {
			url = url + AND + QS_TOKEN + EQUALS + token;
		}
		return url;
	}

	public int getPageFromUri(String uri, String segmentRoot) {
		// The method uses only the length of segmentRoot plus "/page" and does not check that uri
		// starts with it. For uri "base/page3" and root "base" it returns 3. Any characters after
		// the digits, such as a query string, make parseInt throw NumberFormatException.
		return Integer.parseInt(uri.substring((segmentRoot + SLASH + TRS_PAGE).length()));
	}

	
	public void setServerUrl(String serverUrl) {
		this.serverUrl = serverUrl;
		
	}
	
	public void setContributorService(IContributorService contributorService) {
		this.contributorService = contributorService;
	}
	
	public IContributorService getContributorService() {
		return contributorService;
	}
	
	/**
	 * The top-level resource is typed as a tracked resource set at the service URL. Its base
	 * points at the timestamped base URL, and it links to a change log that is then filled as page
	 * 0.
	 */
	public void buildTrsDocument(TRSUserService.UserChanges changes) throws TeamRepositoryException {
		Resource trs = model.createResource(getTrsServiceUrl(), trsType);

		// Creating a resource from only a type gives a blank node. Page 0 of the change log
		// therefore has no URL of its own.
		trsChangeLog = model.createResource(trsChangeLogType);
		
		model.add(model.createStatement(trs, trsBaseProp, model.createResource(getTrsBaseUrl(changes.getTimestamp()))));
		model.add(model.createStatement(trs, trsChangeLogProp, trsChangeLog));
		
		buildChangeLogEntries(changes, 0);
	}
	
	/**
	 * When page is 0, the method reuses the trsChangeLog set by buildTrsDocument, so that method
	 * must run first on this instance. Any other page creates a named change-log resource instead.
	 */
	public void buildChangeLogEntries(TRSUserService.UserChanges changes, int page) throws TeamRepositoryException {
		TRSUserService.UserChange[] updateArray = changes.getChanges();
		if (page != 0) {
			trsChangeLog = model.createResource(getChangeLogPageUrl(page, changes.getTimestamp()), trsChangeLogType);
		}
		
		if (updateArray.length > 0) {
			for (TRSUserService.UserChange change : updateArray) {
				Resource trsChangeEntry = addChangeEntry(change);
				
				// The first entry creates the RDF list and attaches it through the changes
				// property; later entries are appended. trsChangeLogList is an instance field, so
				// a second call on the same model extends the list from the earlier call.
				if (trsChangeLogList == null) {
					Resource[] resourceList = new Resource[] {trsChangeEntry} ;
					trsChangeLogList = model.createList(resourceList);
					model.add(model.createStatement(trsChangeLog, trsChangesProp, trsChangeLogList));
				} else {
					trsChangeLogList.add(trsChangeEntry);
				}
			}
		} else {
			// With no changes, an empty list is attached instead, so the page still carries a
			// changes property.
			trsChangeLogList = model.createList();
			model.add(model.createStatement(trsChangeLog, trsChangesProp, trsChangeLogList));
		}		
			
		if (changes.hasPreviousPage()) {
			// The previous link points to the next page number. Page 0 with timestamp 42 links to
			// "S/trsUsers/changeLog/page1?ts=42".
			String previousPageUrl = getChangeLogPageUrl(page+1, changes.getTimestamp());
			model.add(model.createStatement(trsChangeLog, trsPreviousPageProp, model.createResource(previousPageUrl)));
		}		
	}

	/**
	 * Each event is named by its URN and typed as a creation or modification. It points through
	 * changed to the user's URI, and it carries its order as a typed long literal.
	 */
	private Resource addChangeEntry(TRSUserService.UserChange change) throws TeamRepositoryException    {
		IContributor contributor = change.getContributor();
		String urn = getEventUrn(change);
		Resource type = getEventFromContributor(contributor);
		Resource trsChangeEvent = model.createResource(urn, type);
        long order = change.getOrder();

		model.add(model.createStatement(trsChangeEvent, trsChangedProp, getChangedUser(contributor)));
		model.add(model.createStatement(trsChangeEvent, trsOrderProp, model.createTypedLiteral(order)));
		
		return trsChangeEvent;
	}

	private Resource getChangedUser(IContributor contributor) throws TeamRepositoryException {
		// The contributor service maps the user id to its URI. A failure there propagates as
		// TeamRepositoryException and stops the build partway through.
		String userUri = getContributorService().getURIForUserId(contributor.getUserId());
		return model.createResource(userUri);
	}

	private String getChangeLogPageUrl(int page, long timestamp) {
		return getTrsServiceUrl() + SLASH +  
			TRS_CHANGELOG_ROOT + SLASH + TRS_PAGE + page + QUESTION_MARK + QS_TIMESTAMP + EQUALS + timestamp;
	}
	
	/**
	 * The URN has the form urn:<item uuid>:<modified time in ms>, optionally followed by :<order>.
	 * A null change returns null, which callers turn into rdf:nil.
	 */
	public static String getEventUrn(TRSUserService.UserChange change) {
		if (change == null) {
			return null;
		}
		IContributor contributor = change.getContributor();
		String urn = URN;
		
		urn += COLON + contributor.getItemId().getUuidValue();
		urn += COLON + contributor.modified().getTime(); 
		
		// Add order when appropriate
		if ((change.getOrder()+1L) % TRSUserService.EVENT_URN_ORDER_SHIFT != 0) {
			urn += COLON + change.getOrder();
		}
		
		return urn;
	}
	
	private Resource getEventFromContributor(IContributor contributor) {
		// A contributor with no predecessor state is reported as a creation. Every other
		// contributor, archived or not, is reported as a modification.
		if (contributor.getPredecessorState() == null) {
			return trsCreationEvent;
		} else 
		if (contributor.isArchived()) {
			return trsModificationEvent;
		} else
			return trsModificationEvent;

	}

	/**
	 * Adds statements to the timestamped base resource: a cutoff event and one rdfs:member per
	 * contributor. A separate page resource, whose URL includes the incoming token, gets a
	 * nextPage link.
	 */
	public void buildTRSBasePage(List<IContributor> contributors, boolean hasNextPage, TRSUserService.UserChange cutoffChange, int page, int pageSize, long timestamp, String token) throws TeamRepositoryException {
		Resource base = model.createResource(getTrsBaseUrl(timestamp));
		
		String cutoffEventUrn = getEventUrn(cutoffChange);
		
		// When there is no cutoff change, the cutoff event is rdf:nil rather than being left out.
		model.add(model.createStatement(base, trsCutoffEventProp, getCutoffEventResource(cutoffEventUrn)));
		IContributor lastContributor = null;
		for (IContributor contributor : contributors) {
			String userUri = getContributorService().getURIForUserId(contributor.getUserId());
			model.add(model.createStatement(base, rdfsMemberProp, model.createResource(userUri)));
			lastContributor = contributor;
		}
		
		Resource basePage = model.createResource(getTrsBasePageUrl(page, timestamp, token));
		Resource nextPage;
		if (hasNextPage) {
			// The next page's token is the UUID of the last contributor listed here. When
			// hasNextPage is true, contributors must therefore be non-empty, or lastContributor is
			// still null here.
			String nextToken = lastContributor.getItemId().getUuidValue();
			nextPage = model.createResource(getTrsBasePageUrl(page+1, timestamp, nextToken));
		} else {
			// The last page marks the end of paging by setting nextPage to rdf:nil.
			nextPage = RDF.nil;
		}

		model.add(model.createStatement(basePage, trsNextPageProp, nextPage));
	}

	private Resource getCutoffEventResource(String cutoffEventUrn) {
		if (cutoffEventUrn == null) {
			return RDF.nil;
		} else {
			return model.createResource(cutoffEventUrn);
		} 
	}
	
	public void write(ServletOutputStream output) {
		// Jena's Model.write without a language argument serializes as RDF/XML.
		model.write(output);
	}

}
