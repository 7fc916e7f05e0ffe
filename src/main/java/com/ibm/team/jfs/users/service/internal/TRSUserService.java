/*
 * Serves the server's user accounts as RDF over HTTP in three views: a document of recent user
 * changes, a paged base listing of every contributor as of a time stamp, and paged change-log
 * entries. doGetOrHead checks a license, routes on the uri and fills a TRSModel from one of two
 * query wrappers. BaseQueryResult walks contributors in item id order and picks each one's state
 * from before the time stamp. ChangeLogQueryResult turns a newest-first query over a time range
 * into an ordered stream of change events. Each wrapper holds an open query result that its caller
 * must close, and change events get numeric orders built from their modification time and a
 * per-millisecond counter.
 */
package com.ibm.team.jfs.users.service.internal;

import com.ibm.team.jfs.app.http.JfsHttpException;
import com.ibm.team.jfs.users.service.ITRSUserService;
import com.ibm.team.repository.common.IAuditableHandle;
import com.ibm.team.repository.common.IContributor;
import com.ibm.team.repository.common.IContributorHandle;
import com.ibm.team.repository.common.ILicenseService;
import com.ibm.team.repository.common.LicenseNotGrantedException;
import com.ibm.team.repository.common.TeamRepositoryException;
import com.ibm.team.repository.common.model.query.BaseContributorQueryModel;
import com.ibm.team.repository.common.query.IItemQuery;
import com.ibm.team.repository.common.query.ast.IDateTimeInputArg;
import com.ibm.team.repository.common.query.ast.IPredicate;
import com.ibm.team.repository.common.service.IContributorService;
import com.ibm.team.repository.service.IItemQueryResult;
import com.ibm.team.repository.service.IRepositoryItemService;
import com.ibm.team.repository.service.IServerDescriptionService;
import com.ibm.team.repository.service.IServerQueryService;
import com.ibm.team.repository.service.TeamRawService;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Only GET and HEAD produce content; the other verbs answer 405. The public static tuning fields
 * are not final, so a change to them applies to every request served by this class.
 */
public class TRSUserService extends TeamRawService implements ITRSUserService {

    // TODO this is longish, with small pages every other request (unless always redirect to page=1) returns the base
    // and that is not consistent. improve it!
    public static int PAGE_SIZE = 50; // TODO is this trs entire interop param ??
    /**
     * Together with PAGE_SIZE this limits how deep change-log paging reports a previous page: with
     * 100 and 50, only slices whose end index is below 4999 can set hasPreviousPage.
     */
    public static int MAX_PAGE_COUNT = 100;    
    
    /**
     * Multiplier that turns a modification time in milliseconds into an event order while leaving
     * three decimal digits for a per-millisecond counter: time 5000 becomes 5000000 plus the
     * counter.
     */
    public static final long EVENT_URN_ORDER_SHIFT = 1000;
    /**
     * Counter given to the first change at a time stamp; further changes with the same time count
     * down from 999.
     */
    public static final long EVENT_URN_FIRST_COUNTER = EVENT_URN_ORDER_SHIFT - 1;
 
    // when not -1, results start at USER_CHANGES_LIMIT (in milliseconds)
    // use -1 to use the default range of USER_CHANGES_RANGE hours
    public static long USER_CHANGES_LIMIT = -1;
    public static final long DEFAULT_USER_CHANGES_LIMIT = -1;
    
    // the server side limit to use when getting the base: if an account is very old
    // but its user modification timestamp is very recent, the server side limit will allow
    // to return the user in the base
    // use -1 for unlimited requests
    public static long DB_REQUEST_LIMIT = -1;
    public static final long DEFAULT_DB_REQUEST_LIMIT = -1;
    
    public static final int DEFAULT_PAGE_SIZE = 50;

    // calendar field and amount used for the default changes range
    public static final int USER_CHANGES_RANGE_UNIT = Calendar.HOUR;
    /**
     * Negative, so TimeRange puts nearBoundary at the end of the window and reaches 168 hours back
     * for its start.
     */
    public static final int USER_CHANGES_RANGE = -168;

    /**
     * Milliseconds subtracted from the current time when the change document is built without a ts
     * parameter.
     */
    public static final long UNCERTAINTY_RANGE = 1000L;
    
    public static final String HEADER_ACCEPT = "Accept";

    public static final String MIMETYPE_RDF = "application/rdf+xml"; // TODO put in constant file

    /**
     * Interval of two Dates that ChangeLogQueryResult treats as open at both ends: a state belongs
     * to it only if it was modified strictly after start and strictly before end.
     */
    private static class TimeRange {
        
        private Date startTime;
        private Date endTime;
        
        public TimeRange(long startTimeInMillis, long endTimeInMillis) {
            // Rejects reversed bounds with IllegalArgumentException; equal bounds are accepted and
            // give a range that no state can fall inside.
            if(startTimeInMillis > endTimeInMillis) {
                throw new IllegalArgumentException();
            }
            this.startTime = new Date(startTimeInMillis);
            this.endTime = new Date(endTimeInMillis);
        }
        
        /**
         * Moves a Calendar from timeInMillis by duration units of calendarUnit, so the given time
         * becomes the end for a negative duration and the start otherwise: with HOUR and -168, a
         * time T gives the range from T minus 168 hours to T.
         */
        public TimeRange(long timeInMillis, int calendarUnit, int duration) {
            Calendar cal = Calendar.getInstance(Locale.ENGLISH);
            cal.setTimeInMillis(timeInMillis);
            Date fixedTime = cal.getTime();
            cal.add(calendarUnit, duration);
            Date floatingTime = cal.getTime();
            if (duration < 0) {
                endTime = fixedTime;
                startTime = floatingTime;
            } else {
                startTime = fixedTime;
                endTime = floatingTime;
            }
        }
        
        public Date getEnd() {
            return endTime;
        }
        
        public Date getStart() {
            return startTime;
        }
        
        public boolean isBetween(Date date) {
            return isBetween(date.getTime());
        }
        
        /**
         * Both bounds are excluded, matching the open interval used by the change-log query.
         */
        public boolean isBetween(long timeInMillis) {
            if (timeInMillis < endTime.getTime() && timeInMillis > startTime.getTime()) {
                return true;
            }
            return false;
        }

    }
    
    /**
     * Wraps one contributor state as a change event; its date is the state's modification time,
     * and its order stays -1 until computeOrders or getLastUserChange sets it.
     */
    public static class UserChange {
        
        private IContributor contributor;
        private long order = -1;
        
        public UserChange(IContributor contributor) {
            this.contributor = contributor;
        }
        
        public IContributor getContributor() {
            return contributor;
        }
        
        public Date getDate() {
            return contributor.modified();
        }
        
        public long getOrder() {
            return order;
        }
        
        public void setOrder(long globalOrder) {
            this.order = globalOrder;
        }
    }
    
    /**
     * Result of one change query: the events newest first, the range end in milliseconds as
     * timestamp, and whether older events exist beyond this slice.
     */
    public static class UserChanges {
        
        private UserChange[] changes;
        private long timestamp;
        private boolean hasPreviousPage;
        
        public UserChanges(UserChange[] changes, long timestamp, boolean hasPreviousPage) {
            this.changes = changes;
            this.timestamp = timestamp;
            this.hasPreviousPage = hasPreviousPage;
        }

        public UserChange[] getChanges() {
            return changes;
        }

        public boolean hasPreviousPage() {
            return hasPreviousPage;
        }

        public long getTimestamp() {
            return timestamp;
        }
        
    }
    
    /**
     * Streams the base listing. For each contributor handle from the query, in item id order, it
     * yields the newest state modified strictly before date and skips contributors that have no
     * such state. It is an inner class so it can reach getService, and it keeps the upcoming
     * contributor read ahead in next so that hasNext needs no query.
     */
    public class BaseQueryResult  {

        private Date date;
        private IItemQueryResult itemQueryResult;
        
        private IContributor next;

        /**
         * Reads ahead at construction, so a failure here leaves itemQueryResult open; getUsers
         * closes it in that case. Pages after the first are positioned with ignorePreviousPages
         * before the first read.
         */
        public BaseQueryResult(Date date, int page, String token, IItemQueryResult itemQueryResult) throws TeamRepositoryException {
            this.date = date;
            this.itemQueryResult = itemQueryResult;
            if(this.itemQueryResult.hasNext()) {
                if(page > 1) {
                    ignorePreviousPages(page, token);
                }
                next = nextContributor();
            }
        }
        
        /**
         * Releases the underlying query result; the callers in doGetOrHead wrap use in try/finally
         * so this runs even when page building fails.
         */
        public void close() throws TeamRepositoryException {
            next = null;
            itemQueryResult.close();
        }

        public boolean hasNext() {
            if (next != null) {
                return true;
            }
            return false;
        }

        /**
         * Moves to just past the handle whose UUID equals token, the last contributor of the
         * previous page. The first loop skips (page - 1) * PAGE_SIZE - 1 handles without
         * comparing, because each earlier page consumed at least PAGE_SIZE handles: for page 3 and
         * size 50 it skips 99. The second loop then reads until the token matches; if nothing
         * matches, including when token is null, the result is drained and the listing ends.
         */
        private void ignorePreviousPages(int page, String token) throws TeamRepositoryException {
            int minItemToIgnore = (page - 1) * PAGE_SIZE - 1;
            while(itemQueryResult.hasNext() && minItemToIgnore-- > 0) {
                itemQueryResult.nextHandle();
            }
            IContributorHandle contributorHandle;
            do {
                if(!itemQueryResult.hasNext()) {
                    return;
                }
                contributorHandle = (IContributorHandle)itemQueryResult.nextHandle();
            } while(!contributorHandle.getItemId().getUuidValue().equals(token));
        }

        /**
         * Returns the read-ahead contributor and fetches the following one; it returns null once
         * hasNext is false.
         */
        public IContributor next() throws TeamRepositoryException {
            IContributor nextContributor = next;
            next = nextContributor();
            return nextContributor;
        }

        /**
         * Walks each contributor's predecessor chain from its current state until it finds a state
         * modified before date, so a user changed after the time stamp appears as it was then. A
         * contributor whose every state is at or after date is skipped, and null comes back when
         * the handles run out.
         */
        private IContributor nextContributor() throws TeamRepositoryException {
            if(itemQueryResult.hasNext()) {
                IRepositoryItemService itemService = getService(IRepositoryItemService.class);
                do {
                    IContributorHandle contributorHandle = (IContributorHandle)itemQueryResult.nextHandle();
                    while(contributorHandle != null) {
                        IContributor contributor = (IContributor)itemService.fetchState(contributorHandle,
                                IRepositoryItemService.COMPLETE);
                        Date modified = contributor.modified();
                        if (modified.getTime() < date.getTime()) {
                            return contributor;
                        }
                        contributorHandle = (IContributorHandle) contributor
                                .getPredecessorState();
                    }
                } while(itemQueryResult.hasNext());
                return null;
            }
            return null;
        }
    }
    
    /*
     * Special query class that expands a query on a range of time into an ordered set of changes as changelog entries.
     * For that purpose, it handles:
     * - multiple changes of the same state with the same time-stamp
     * - a limited set of results at a time
     */
    private class ChangeLogQueryResult {

        /**
         * Result limit set on each database query; reading exactly this many handles means the
         * page may have been cut short by the limit, so another query is needed.
         */
        private static final int RESULT_PAGE_SIZE = 1000;
        /**
         * Number of re-queries allowed without progress before nextResultPage stops the iteration.
         */
        private static final int MAX_RESULT_PAGE_TRY = 20;
        
        /**
         * Thrown only by nextResultPage and caught in nextContributor, where it ends the iteration
         * by returning null.
         */
        class AbortException extends Exception {
            private static final long serialVersionUID = 1L;
        }
        
        private TimeRange range;
        /**
         * startIndex and endIndex are zero-based positions, newest first, of the first and last
         * change the caller wants; addContributor uses endIndex to cap the pending list.
         */
        private int startIndex;
        private int endIndex;
        
        /**
         * How many changes the constructor has skipped so far to reach startIndex; addContributor
         * subtracts it from the cap.
         */
        private int previousPagesContributorCount;
        
        private IItemQuery query; 
        // states ahead the current time-range that allow to compute the state at the time
        // of the upper bound of the time-range
        private List<IContributor> nextContributors = new ArrayList<IContributor>();
        /**
         * Read-ahead change returned by the next call to next; null once the iteration has ended.
         */
        private IContributor nextContributor;
        
        private IItemQueryResult resultPage;
        /**
         * Zero-based index of the last handle read from resultPage; -1 means none has been read
         * yet.
         */
        private int resultPageIndex = -1;
        /**
         * Modification time of the last in-range state read. Because the query sorts newest first,
         * this is the oldest time reached so far, and re-queries fetch only states older than it.
         */
        private Date nextPageEnd;
        private long endSeenByDBQuery; // keep track of the limit used in the DB query to properly compute next pages
        /**
         * Modification time of the first in-range state on the latest re-query page; it is
         * compared with nextPageEnd to detect a page that made no progress.
         */
        private Date pageFirstModified;
        private int tryCount = 0;
        
        public ChangeLogQueryResult(TimeRange range, int startIndex, int endIndex) throws TeamRepositoryException {
            this.range = range;
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            initQuery();
            IServerQueryService queryService = getService(IServerQueryService.class);
            nextPageEnd = range.getEnd();
            long endInMillis = range.getEnd().getTime();
            endSeenByDBQuery = endInMillis;
            // Both query parameters start at the range end, so the filter "older than end or
            // at/after end" accepts every state after start. The first query therefore returns the
            // range and the states past it, newest first, before the constructor reads ahead the
            // first change and skips startIndex changes.
            Timestamp pageEnd = new Timestamp(endInMillis);
            Timestamp currentStart = new Timestamp(endSeenByDBQuery);
            resultPage = queryService.queryItems(query, new Object[]{pageEnd, currentStart});
            try {
                nextContributor = nextContributor();
                removeContributorsFromPreviousPages();
            } catch (TeamRepositoryException e) {
                // The caller never gets this object to close, so the result page is closed here.
                resultPage.close();
                throw e;
            }
        }
        
        /**
         * Inserts a state into the list, kept newest first by CONTRIBUTOR_COMPARATOR, using a
         * binary search. The state is ignored when the search lands on an entry the comparator
         * calls equal. Afterwards the oldest entry is dropped if the list exceeds what the caller
         * still needs: with endIndex 49 and nothing skipped, at most 50 states are kept.
         */
        private void addContributor(IContributor contributor, List<IContributor> contributors) {
            int size = contributors.size();
            if(size == 0) {
                contributors.add(contributor); 
            } else {
                int start = 0;
                int end = contributors.size() - 1;
                while (start < end) {
                    int insertion = start + (end - start) / 2;
                    IContributor comparable = contributors.get(insertion);
                    int comp = CONTRIBUTOR_COMPARATOR.compare(comparable, contributor);
                    if (comp == 0) {
                        return;
                    }
                    // A negative result means the probed entry is older, so the new state belongs
                    // before it in the newest-first list.
                    if (comp < 0) {
                        end = insertion - 1;
                    } else {
                        start = insertion + 1;
                    }
                }
                IContributor comparable = contributors.get(start);
                int comp = CONTRIBUTOR_COMPARATOR.compare(comparable, contributor);
                if (comp == 0) {
                    return;
                } 
                if (comp < 0) {
                    contributors.add(start, contributor);
                } else {
                    int insertion = start + 1;
                    contributors.add(insertion, contributor);
                }
            }
            size = contributors.size();
            // The list grows by only one entry per call, so removing one entry keeps it within
            // endIndex + 1 - previousPagesContributorCount entries.
            if(previousPagesContributorCount + size > endIndex  + 1 ) {
                contributors.remove(size - 1);
            }
        
        }
        
        /**
         * The query keeps two date parameters, pageEnd and currentStart, which are filled at each
         * execution. When DB_REQUEST_LIMIT is set, it raises the lower bound to that time if the
         * range starts earlier.
         */
        private void initQuery() {
            BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
            query = (IItemQuery) IItemQuery.FACTORY.newInstance(contributorQueryModel); 
            
            Date start = range.getStart();
            if (DB_REQUEST_LIMIT != -1) {
                start = start.getTime() > DB_REQUEST_LIMIT ? start : new Date(DB_REQUEST_LIMIT);
            }
            // Query the states modified after start, and either before pageEnd or at/after currentStart
            IDateTimeInputArg pageEnd = query.newDateTimeArg();
            IDateTimeInputArg currentStart = query.newDateTimeArg();
            // Matches states newer than start that are either older than pageEnd, the in-range
            // part not read yet, or at or after currentStart, the states past the range that are
            // needed to reach their predecessors.
            IPredicate laterDatesPredicate = contributorQueryModel.modified()._gt(start)
                    ._and(contributorQueryModel.modified()._lt(pageEnd).
                            _or( contributorQueryModel.modified()._gtOrEq(currentStart)));
            query.filter(laterDatesPredicate);
            query.setResultLimit(RESULT_PAGE_SIZE);
            // Newest first, so in-range states arrive in the order in which the change log lists
            // them.
            query.orderByDsc(contributorQueryModel.modified());
        }
        
        private boolean isAfterRange(IContributor contributor) {
            // remember, the range is [start, end[
            if (contributor.modified().compareTo(range.getEnd()) >= 0) {
                return true;
            }
            return false;
        }
        
        /**
         * Start is inclusive here, matching the query's strict greater-than on start.
         */
        private boolean isBeforeRange(IContributor contributor) {
            if (contributor.modified().compareTo(range.getStart()) <= 0) {
                return true;
            }
            return false;            
        }
        
        public void close() throws TeamRepositoryException {
            resultPage.close();
        }

        public boolean hasNext() {
            if (nextContributor != null) {
                return true;
            }
            return false;
        }
        
        public boolean hasNextContributor() throws TeamRepositoryException, AbortException {
            // the implementation is subtle as it does: return resultPage.hasNext()
            // but with a correction when the end of a page is reached not because it has been fully fetched
            // but because of the SQL limit that is reached
            boolean hasNext = resultPage.hasNext();
            // Index 999 means exactly RESULT_PAGE_SIZE handles were read. pageFirstModified is
            // cleared first so that the next page's first in-range state is recorded fresh.
            if(!hasNext && resultPageIndex + 1 == (RESULT_PAGE_SIZE)) {
                pageFirstModified = null;
                nextResultPage();
                hasNext = resultPage.hasNext();
            }
            return hasNext;
        }
        
        /**
         * Same read-ahead pattern as BaseQueryResult.next: hand out the stored change, then
         * compute the following one.
         */
        public IContributor next() throws TeamRepositoryException {
            IContributor next = nextContributor;
            nextContributor = nextContributor();
            return next;
        }
        
        
        /**
         * Merges two newest-first streams: states read from the query, and the pending list of
         * predecessors of states already seen. A state past the range end is never emitted;
         * instead its newest in-range predecessor joins the list. An in-range state is compared
         * with the list head: at the same time it waits in the list; if older, the head is emitted
         * and its predecessor and the new state are queued; if newer, it is emitted at once and
         * its predecessor queued.
         */
        public IContributor nextContributor() throws TeamRepositoryException {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IContributor next = null;
            try {
                while(next == null && hasNextContributor()) {
                    IAuditableHandle handle = (IAuditableHandle)resultPage.nextHandle();
                    resultPageIndex++;
                    IContributor lastContributor = (IContributor)itemService.fetchState(handle, IRepositoryItemService.COMPLETE);
                    // case: state of the page that is beyond the upper limit of the range:
                    // ignore the state and add the predecessor to the list of next contributors 
                    if (isAfterRange(lastContributor)) {
                        IContributor nextPredecessor = nextPredecessor(lastContributor);
                        if (nextPredecessor != null) {
                            addContributor(nextPredecessor, nextContributors);
                        }
                        continue;
                    }
                    // Records how far the scan has reached; nextResultPage uses it as the upper
                    // bound if a re-query is needed.
                    nextPageEnd = lastContributor.modified();
                    if (!nextContributors.isEmpty()) {
                        IContributor contributor = nextContributors.get(0);
                        int comp = lastContributor.modified().compareTo(contributor.modified());
                        if (comp == 0) {
                            addContributor(lastContributor, nextContributors);
                        } else if (comp < 0) {
                            nextContributors.remove(0);
                            next = contributor;
                            IContributor nextPredecessor =  nextPredecessor(contributor);
                            if (nextPredecessor != null) {
                                addContributor(nextPredecessor, nextContributors);
                            }
                            addContributor(lastContributor, nextContributors);
                        } else {
                            next = lastContributor;
                            IContributor nextPredecessor =  nextPredecessor(lastContributor);
                            if (nextPredecessor != null) {
                                addContributor(nextPredecessor, nextContributors);
                            }
                        }
                    } else {
                        addContributor(lastContributor, nextContributors);
                    }
                }
            } catch (AbortException e) {
                // An abort ends the whole iteration: nextContributor, hasNext and next all report
                // nothing more.
                return null;
            }
            // The query ran out without emitting, so the pending list is drained instead. The
            // emitted state is replaced there by its in-range predecessor, so older changes to the
            // same user still follow.
            if (next == null && !nextContributors.isEmpty()) {
                next = nextContributors.remove(0);
                IContributor nextPredecessor =  nextPredecessor(next);
                if (nextPredecessor != null) {
                    addContributor(nextPredecessor, nextContributors);
                }
            }
            // A state at or before range start ends the iteration rather than being emitted.
            if(next  != null && isBeforeRange(next)) {
                return null;
            }
            return next;
        }
        
        // return the predecessor of a state AFTER the end of the range. This means that
        // the returned predecessor could still be after and impact the changes in the range
        private IContributor nextPredecessor(IContributor contributor) throws TeamRepositoryException {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IAuditableHandle predecessorHandle = contributor.getPredecessorState();
            if (predecessorHandle != null) {
                IContributor predecessor = (IContributor)itemService.fetchState(predecessorHandle, IRepositoryItemService.COMPLETE);
                // Skips predecessors still at or after the range end. A chain that runs out, or
                // that reaches a state at or before start, yields null.
                while (predecessor != null && isAfterRange(predecessor)) {
                    predecessorHandle = predecessor.getPredecessorState();
                    if (predecessorHandle != null) {
                        predecessor = (IContributor)itemService.fetchState(predecessorHandle, IRepositoryItemService.COMPLETE);
                    } else {
                        predecessor = null;
                    }
                }
                if (predecessor != null && isBeforeRange(predecessor)) {
                    return null;
                }
                return predecessor;
            }
            return null;
        }
        
        /**
         * Re-queries while the previous page was full and no usable handle has been found. Each
         * query asks for states older than nextPageEnd plus states at or after endSeenByDBQuery.
         * The scan stops at the first in-range state not newer than nextPageEnd, which goes into
         * the pending list and becomes the new nextPageEnd, leaving the rest of the page for
         * nextContributor.
         */
        private void nextResultPage() throws TeamRepositoryException, AbortException {
            IRepositoryItemService itemService = getService(IRepositoryItemService.class);
            IServerQueryService queryService = getService(IServerQueryService.class);
            // A page whose first in-range state sits exactly at nextPageEnd made no progress, so
            // it counts toward MAX_RESULT_PAGE_TRY.
            if(pageFirstModified != null && pageFirstModified.equals(nextPageEnd)) {
                tryCount++;
                if ( tryCount > MAX_RESULT_PAGE_TRY) {
                    // can't find anything, stop here
                    throw new AbortException(); // FYI, exception is caught in ChangeLogQueryResult.nextContributor()
                }
            } else {
                tryCount = 0;
            }
            boolean hasNext = false;
            // Runs only when the previous page was full, and repeats while a re-query comes back
            // full of states it could not use.
            while(!hasNext && resultPageIndex + 1 == (RESULT_PAGE_SIZE)) {
                tryCount++;
                resultPage.close();
                Timestamp pageEnd = new Timestamp(nextPageEnd.getTime());
                Timestamp currentStart = new Timestamp(endSeenByDBQuery);
                resultPage = queryService.queryItems(query, new Object[]{pageEnd, currentStart});
                resultPageIndex = -1;
                hasNext = resultPage.hasNext();
                boolean updateEndSeenByDBQuery = true;
                boolean updatePageFirstModified = true;
                while (hasNext) {
                    IAuditableHandle handle = (IAuditableHandle)resultPage.nextHandle();
                    resultPageIndex++;
                    IContributor lastContributor = (IContributor)itemService.fetchState(handle, IRepositoryItemService.COMPLETE);
                    // case: state of the page that is beyond the upper limit of the range:
                    // ignore the state and add the predecessor to the list of next contributors 
                    if (isAfterRange(lastContributor)) {
                        // Only the newest past-range state on this page moves the limit. Since
                        // results come newest first, later queries then skip every past-range
                        // state seen here.
                        if (updateEndSeenByDBQuery) {
                            updateEndSeenByDBQuery = false;
                            // move the DB-side limit just past the first state found beyond the range
                            endSeenByDBQuery = lastContributor.modified().getTime() + 1;
                        }
                        IContributor nextPredecessor = nextPredecessor(lastContributor);
                        if (nextPredecessor != null) {
                            Date modified = nextPredecessor.modified();
                            // Predecessors newer than nextPageEnd are not queued here.
                            if (modified.compareTo(nextPageEnd) <= 0) {
                                addContributor(nextPredecessor, nextContributors);
                            }
                        }
                        // A page filled only with past-range states is re-queried with the moved
                        // limit, giving up once tryCount exceeds MAX_RESULT_PAGE_TRY.
                        if(resultPageIndex + 1 == (RESULT_PAGE_SIZE)) {
                            // too many tries, abort
                            if (tryCount > MAX_RESULT_PAGE_TRY) {
                                throw new AbortException(); // FYI, exception is caught in ChangeLogQueryResult.nextContributor()
                            }
                            // let's query a new page
                            hasNext = false;
                            break;
                        }
                        hasNext = resultPage.hasNext();
                        continue;
                    }
                    // else -> case: a state returned from the query but before the end of the time-range 
                    if (updatePageFirstModified) {
                        updatePageFirstModified = false;
                        pageFirstModified = lastContributor.modified();
                    }
                    hasNext = resultPage.hasNext();
                    int comp = lastContributor.modified().compareTo(nextPageEnd);
                    // In-range states can come only from the older-than-pageEnd branch, because
                    // endSeenByDBQuery stays at or above the range end. The first such state ends
                    // the scan and becomes the new page end.
                    if (comp <= 0) {
                        addContributor(lastContributor, nextContributors);
                        nextPageEnd = lastContributor.modified();
                        break; // fetched valid items, break out
                    }
                    // else continue, fetching next, without breaking hasNext()
                }
            }
        }
        
        /**
         * Consumes up to startIndex changes, so the first change returned is the one at
         * startIndex; it stops early when fewer exist. The growing count also tightens the cap
         * that addContributor applies while skipping.
         */
        private void removeContributorsFromPreviousPages() throws TeamRepositoryException {
            previousPagesContributorCount = 0;
            while(hasNext() && previousPagesContributorCount < startIndex) {
                next();
                previousPagesContributorCount++;
            }
        }
    }
    
    /**
     * For time 5000 and counter 999 this gives 5000999.
     */
    private long computeOrder(long modified, long counter) {
        return modified * EVENT_URN_ORDER_SHIFT + counter;
    }
    
    private void computeOrders(List<UserChange> changesList) {
        // changes with the same modified time get counters decreasing from EVENT_URN_FIRST_COUNTER
        int size = changesList.size();
        long previousModified = 0;
        long counter = EVENT_URN_FIRST_COUNTER;
        for (int i = 0; i < size; i++) {
            UserChange userChange = changesList.get(i);
            long modified = userChange.getDate().getTime();
            // Relies on the list being newest first, so equal times are adjacent: three changes at
            // 5000 get orders 5000999, 5000998 and 5000997, keeping later-listed events lower.
            counter = modified == previousModified ? counter - 1 : EVENT_URN_FIRST_COUNTER;
            userChange.setOrder(computeOrder(modified, counter));
            previousModified = modified;
        }       
    }


    /**
     * Orders states by modification time. For equal times across different items it compares state
     * ids. For two different states of the same item at the same time, it returns 1 when the first
     * state's predecessor handle equals the second, and -1 otherwise, including when the first has
     * no predecessor. addContributor relies on it to keep its list newest first.
     */
    static final Comparator<IContributor> CONTRIBUTOR_COMPARATOR = new Comparator<IContributor>() {

        @Override
        public int compare(IContributor contributor1, IContributor contributor2) {
            if (contributor1.modified().equals(contributor2.modified())) {
                if (contributor1.getItemId().equals(contributor2.getItemId())) {
                    if (contributor1.getStateId().equals(contributor2.getStateId())) {
                        return 0;
                    }
                    IAuditableHandle predecessorState1 = contributor1.getPredecessorState();
                    if(predecessorState1 == null) {
                        return -1;
                    }
                    if (predecessorState1.equals(contributor2)) {
                        return 1;
                    }
                    return -1;
                }
                return contributor1.getStateId().compareTo(contributor2.getStateId());
            }
            return contributor1.modified().compareTo(contributor2.modified());
        }

    };

    /**
     * Routes on the service-relative uri. An empty uri gives the recent change document, uris
     * starting with base give base pages for the ts time stamp, uris starting with changeLog give
     * change-log pages, and anything else gets 404. The model is written as RDF only when no
     * branch has already sent a response.
     */
    protected void doGetOrHead(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        
        ILicenseService licenseService = (ILicenseService)getService(ILicenseService.class);
        try {
            // A missing license yields 403 via handleExceptionResponse before any query runs.
            licenseService.assertLicense("com.ibm.team.jis.trs.read");
        } catch (LicenseNotGrantedException e) {
            handleExceptionResponse(response, e);
            return;
        }
        
        String serverUrl = getJazzTeamServerURL();
        IContributorService contributorService = getService(IContributorService.class);
        TRSModel result = new TRSModel(serverUrl, contributorService);
        try {
        if(uri == null || uri.isEmpty()) {
            UserChanges changes = getUserChanges();
            result.buildTrsDocument(changes);
        } else {
            if(uri.startsWith("base")) { 
                String timestampStr = request.getParameter("ts");
                // Long.parseLong also throws NumberFormatException for a missing parameter, which
                // is answered with 400 below.
                long timestamp = Long.parseLong(timestampStr);    
                // The bare base uri answers directly only when every user fits on one page;
                // otherwise it redirects to the paged URL for page 1, so multi-page listings are
                // reached through paged URLs.
                if(uri.equals("base")) { // first page requested
                    BaseQueryResult allUsers = getUsers(timestamp, 1, null);
                    try {
                        List<IContributor> pageUsers = getPageUsers(allUsers, PAGE_SIZE);
                        boolean hasNextPage = allUsers.hasNext(); 
                        if (! hasNextPage) {                        
                            // The cutoff is the newest change in the window ending at the base's
                            // time stamp; it stays null only when getUserChanges finds no change
                            // at all.
                            UserChange cutoffEvent = null;
                            UserChanges userChanges = getUserChanges(timestamp, 0, 0); // just need the first change in the window
                            UserChange[] changes = userChanges.getChanges();
                            if (changes != null && changes.length > 0) {
                                cutoffEvent = changes[0];
                            }
                            result.buildTRSBasePage(pageUsers, hasNextPage, cutoffEvent, 1, PAGE_SIZE, timestamp, null);
                        } else {
                            response.sendRedirect(result.getTrsBasePageUrl(1, timestamp, null));
                            return;
                        }
                    } finally {
                        allUsers.close(); // to release the db connection even if the actual building of the page fails
                    }
                } else {
                    // The base url includes query parameters, retrieve them and get the corresponding user page
                    int page = result.getPageFromUri(uri, "base");
                    String token = request.getParameter("tk");
                    
                    // The cutoff is computed as for the first page, and its change-log query is
                    // closed before the user query opens.
                    UserChange cutoffEvent = null;
                    UserChanges userChanges = getUserChanges(timestamp, 0, 0); // just need the first change in the window
                    UserChange[] changes = userChanges.getChanges();
                    if (changes != null && changes.length > 0) {
                        cutoffEvent = changes[0];
                    }
                    
                    BaseQueryResult allUsers = getUsers(timestamp, page, token);
                    try {
                        List<IContributor> pageUsers = getPageUsers(allUsers, PAGE_SIZE);
                        boolean hasNextPage = allUsers.hasNext();                        
                        result.buildTRSBasePage(pageUsers, hasNextPage, cutoffEvent, page, PAGE_SIZE, timestamp, token);
                    } finally {
                        allUsers.close(); // to release the db connection even if the actual building of the page fails
                    }
                }
            } else if (uri.startsWith("changeLog")) {
                String timestampStr = request.getParameter("ts");
                long timestamp = Long.parseLong(timestampStr);    
                // Page n covers change indices n*50 through n*50+49 when PAGE_SIZE is 50, so page
                // 0 holds the newest 50 changes.
                int page = result.getPageFromUri(uri, "changeLog");
                UserChanges changes = getUserChanges(timestamp, page * PAGE_SIZE, (page + 1)  * PAGE_SIZE - 1);
                result.buildChangeLogEntries(changes, page);
            } else {
                response.sendError(HttpServletResponse.SC_NOT_FOUND);
                return;
            } 
        }
        } catch (JfsHttpException ex) {
            handleExceptionResponse(response, ex);
            return;
        } catch (TeamRepositoryException ex) {
            handleExceptionResponse(response, ex);
            return;
        } catch (NumberFormatException ex) {
            // a missing or malformed ts parameter or page number
            response.sendError(HttpServletResponse.SC_BAD_REQUEST);
            return;
        }
        // Reached only after a branch has built the model; HEAD requests write the body as well.
        response.setContentType(MIMETYPE_RDF);
        result.write(response.getOutputStream());
        response.getOutputStream().flush();
    }
    
    /**
     * Takes up to pageSize contributors and leaves allUsers positioned so that hasNext tells
     * whether another page exists.
     */
    private List<IContributor> getPageUsers(BaseQueryResult allUsers, int pageSize) throws TeamRepositoryException {
        List<IContributor> results = new ArrayList<IContributor>(pageSize);
        int dataIndex = 0;
        while(allUsers.hasNext() && dataIndex < pageSize) {
            IContributor contributor = allUsers.next();
            results.add(contributor);
            dataIndex++;
        }
        return results;
    }
    
    /**
     * Reads the requested slice. An empty slice is replaced by the single latest change before the
     * range end, searched from time 0, so a quiet window still yields one event. hasPreviousPage
     * is set only for slices ending below MAX_PAGE_COUNT * PAGE_SIZE - 1, and only when the query
     * still has older changes.
     */
    private UserChanges getAllUserChanges(ChangeLogQueryResult result, TimeRange range, int startIndex, int endIndex)
            throws TeamRepositoryException {
        List<UserChange> changesList = getNextUserChanges(result, startIndex, endIndex);
        boolean hasPreviousPage = false;
        int size = changesList.size();
        if(size == 0) {
            // no changes in the range: look for the last change since the beginning of the epoch
            TimeRange extraRange = new TimeRange(0, range.getEnd().getTime());
            UserChange lastUserChange = getLastUserChange(extraRange);
            if (lastUserChange != null) {
                changesList.add(lastUserChange);
            }
            size = changesList.size();
        } else if (MAX_PAGE_COUNT * PAGE_SIZE > endIndex + 1) {
            hasPreviousPage = result.hasNext();
        }
        return new UserChanges(changesList.toArray(new UserChange[changesList.size()]), range.getEnd().getTime(), hasPreviousPage);
    }

    /**
     * Uses a ChangeLogQueryResult with indices 0 to 0 so only the newest change is kept, and gives
     * that change the first counter. The finally closes the query; if construction fails, the
     * constructor has already closed its own page.
     */
    private UserChange getLastUserChange(TimeRange range) throws TeamRepositoryException {
        ChangeLogQueryResult olderResult = null;
        try {
            olderResult = new ChangeLogQueryResult(range, 0, 0);
            if(!olderResult.hasNext()) {
                return null;
            }
            IContributor contributor = olderResult.next();
            UserChange userChange = new UserChange(contributor);
            userChange.setOrder(computeOrder(contributor.modified().getTime(), EVENT_URN_FIRST_COUNTER));
            return userChange;
        } finally {
            if(olderResult != null) {
                olderResult.close();
            }
        }
    }

    /**
     * Collects at most endIndex - startIndex + 1 changes from the current position, which is
     * already past startIndex, and assigns their orders: indices 100 to 149 ask for 50.
     */
    private List<UserChange> getNextUserChanges(ChangeLogQueryResult result, int startIndex, int endIndex) throws TeamRepositoryException {
        int requiredEventCount = endIndex - startIndex + 1;
        List<UserChange> changesList = new ArrayList<UserChange>(requiredEventCount);
        int index = 0;
        while(result.hasNext() && index < requiredEventCount) {
            IContributor contributor = result.next();
            changesList.add(new UserChange(contributor));
            index++;
        }
        computeOrders(changesList);
        return changesList;
    }
    
    /**
     * Builds an id-ordered query over all contributors, limited to states modified after
     * DB_REQUEST_LIMIT when that is set; id order is what lets a page token be found again. The
     * time stamp only reaches BaseQueryResult, which filters states in memory.
     */
    BaseQueryResult getUsers(long timestamp, int page, String token) throws TeamRepositoryException {
        BaseContributorQueryModel.ContributorQueryModel contributorQueryModel = BaseContributorQueryModel.ContributorQueryModel.ROOT;
        IItemQuery query = (IItemQuery)IItemQuery.FACTORY.newInstance(contributorQueryModel); 

        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        cal.setTimeInMillis(timestamp);
        // first user on the base has the closest upper time stamp: 
        // - upper boundary is equal to the time stamp of the query
        Date date = cal.getTime();
        
        if (DB_REQUEST_LIMIT != -1) {
            // - the lower boundary is the global "limit" to query the db, for performance reason
            IPredicate laterDatesPredicate = contributorQueryModel.modified()._gt(new Date(DB_REQUEST_LIMIT));
            query.filter(laterDatesPredicate);
        }
        
        query.orderByAsc(contributorQueryModel.itemId());
        IServerQueryService queryService = getService(IServerQueryService.class);
        IItemQueryResult itemQueryResult = queryService.queryItems(query, IServerQueryService.EMPTY_PARAMETERS);
        try {
            return new BaseQueryResult(date, page, token, itemQueryResult);
        } catch (TeamRepositoryException e) {
            // The caller never gets the BaseQueryResult to close, so the query result is closed here.
            itemQueryResult.close();
            throw e;
        }
    }

    /**
     * Public root URI that TRSModel uses as the base of the URLs it writes.
     */
    private String getJazzTeamServerURL() {
        IServerDescriptionService serverDescriptionService = getService(IServerDescriptionService.class);
        return serverDescriptionService.getPublicUriRoot();
    }
    
    /**
     * Queries the most recent user changes before the current system time, within the user changes range.
     * @return the last changes
     * @throws TeamRepositoryException
     */
    UserChanges getUserChanges() throws TeamRepositoryException {
        Calendar cal = Calendar.getInstance(Locale.ENGLISH);
        // use a time uncertainty range to help synchronizing the base with the changes
        return getUserChanges(cal.getTimeInMillis() - UNCERTAINTY_RANGE, 0, PAGE_SIZE - 1);
    }

    /**
     * Builds the time range ending at nearBoundary and reads changes startIndex through endIndex
     * from it, closing the query in finally. A set USER_CHANGES_LIMIT replaces the 168-hour window
     * with the range from the limit to nearBoundary; a limit later than nearBoundary makes
     * TimeRange throw IllegalArgumentException.
     */
    UserChanges getUserChanges(long nearBoundary, int startIndex,  int endIndex) throws TeamRepositoryException {
        // compute cut-off date: nearBoundary + USER_CHANGES_RANGE * USER_CHANGES_RANGE_UNIT
        TimeRange range = new TimeRange(nearBoundary, USER_CHANGES_RANGE_UNIT, USER_CHANGES_RANGE);
        
        if ( USER_CHANGES_LIMIT != -1) {
            range = new TimeRange(USER_CHANGES_LIMIT, nearBoundary);
        }
        
        // TODO the above user changes range will need some configuration params at some point
        
        ChangeLogQueryResult result = new ChangeLogQueryResult(range, startIndex, endIndex);
        UserChanges resultItems;
        try {
            resultItems = getAllUserChanges(result, range, startIndex, endIndex);
        } finally {
            result.close();
        }
        return resultItems;
    }
    
    /**
     * Licensing failures become 403 without logging; any other exception is logged and answered
     * with 500 and its message.
     */
    private void handleExceptionResponse(HttpServletResponse response, Exception ex) throws IOException {
        if (ex instanceof LicenseNotGrantedException) {
            response.sendError(HttpServletResponse.SC_FORBIDDEN, ex.getMessage());
        } else {
            getLog().error(ex.getMessage(), ex); // TODO enhance with a more specific notice ??
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ex.getMessage());
        }
        
    }

    

    /**
     * The service is read-only: DELETE, POST and PUT all answer 405.
     */
    @Override
    public void perform_DELETE(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    public void perform_GET(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGetOrHead(uri, request, response);
    }

    /**
     * HEAD runs the full GET handling, queries included.
     */
    @Override
    public void perform_HEAD(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        doGetOrHead(uri, request, response);
    }

    @Override
    public void perform_POST(String uri, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }

    @Override
    public void perform_PUT(String uri, HttpServletRequest request, HttpServletResponse response)
            throws IOException {
        response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
    
}
