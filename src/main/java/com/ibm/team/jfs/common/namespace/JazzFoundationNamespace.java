/*
 * Collects the namespace URI and prefix for this vocabulary together with the NamespacedName
 * constants built on it, grouped by feature: errors, search, revisions, paging, indexing,
 * services, transactions and extended property types. Because ROOT ends in '/', the NamespacedName
 * constructor appends no '#', so each constant's full name is ROOT directly followed by its local
 * name. The constants are created once when the class initializes and are shared by all callers,
 * such as the mail REST service, which builds its RDF predicates from the SVC_ constants.
 */
package com.ibm.team.jfs.common.namespace;

/**
 * Constants related to the JFS Namespace
 *
 *
 */
final public class JazzFoundationNamespace {

    // Namespace
    public static final String ROOT = "http://galbenia.net/xmlns/foundation/1.0/";
    /**
     * Paired with ROOT in an RDF model's prefix map, so serializers write these names as
     * jfs:localName.
     */
    public static final String PREFIX = "jfs";

    /**
     * Error description properties; their full names are ROOT plus the local name, e.g. ERR_STATUS
     * gives ROOT followed by "errorStatus".
     */
    public static final NamespacedName ERR_STATUS = new NamespacedName(ROOT, "errorStatus");
    public static final NamespacedName ERR_MESSAGE = new NamespacedName(ROOT, "errorMessage");
    public static final NamespacedName ERR_SUBSTATUS = new NamespacedName(ROOT, "errorSubStatus");
    public static final NamespacedName ERR_SEVERITY = new NamespacedName(ROOT, "errorSeverity");
    public static final NamespacedName ERR_DETAILED_MESSAGE = new NamespacedName(ROOT, "detailedMessage");
    public static final NamespacedName ERR_SEE_ALSO = new NamespacedName(ROOT, "seeAlso");
    public static final NamespacedName ERR_CAUSE = new NamespacedName(ROOT, "errorCause");

    // Full Text Search
    public static final NamespacedName FTS_SCORE = new NamespacedName(ROOT, "score");

    // Revisions
    public static final NamespacedName REV_NEXT = new NamespacedName(ROOT, "revisionNext");
    public static final NamespacedName REV_PREV = new NamespacedName(ROOT, "revisionPrev");

    // Paging
    public static final NamespacedName PG_PAGE = new NamespacedName(ROOT, "page");
    public static final NamespacedName PG_PAGES = new NamespacedName(ROOT, "pages");
    public static final NamespacedName PG_ITEMS = new NamespacedName(ROOT, "items");

    // Namespace
    public static final NamespacedName NS_NAMESPACE = new NamespacedName(ROOT, "Namespace");
    public static final NamespacedName NS_FRONT_URL = new NamespacedName(ROOT, "frontsideURL");

    // Index
    public static final NamespacedName IDX_INDEXER = new NamespacedName(ROOT, "indexer");
    /**
     * Capitalized local names here (IndexSpecification, Property, Text) sit beside lowercase ones;
     * case is part of the name and must be kept when matching incoming data.
     */
    public static final NamespacedName IDX_INDEX_SPECIFICATION = new NamespacedName(ROOT, "IndexSpecification");
    /**
     * NS_NAMESPACE and IDX_NAMESPACE differ only in letter case ("Namespace" vs "namespace");
     * NamespacedName equality compares the full strings exactly, so they are two distinct names.
     */
    public static final NamespacedName IDX_NAMESPACE = new NamespacedName(ROOT, "namespace");
    public static final NamespacedName IDX_ONLY_FOR_TYPE = new NamespacedName(ROOT, "onlyForType");
    public static final NamespacedName IDX_INDEX = new NamespacedName(ROOT, "index");
    public static final NamespacedName IDX_PROPERTY = new NamespacedName(ROOT, "Property");
    public static final NamespacedName IDX_ANCHOR = new NamespacedName(ROOT, "anchor");
    public static final NamespacedName IDX_PREDICATE = new NamespacedName(ROOT, "predicate");
    public static final NamespacedName IDX_OBJECT = new NamespacedName(ROOT, "object");
    public static final NamespacedName IDX_OBJECT_TYPE = new NamespacedName(ROOT, "objectType");
    public static final NamespacedName IDX_DEFAULT = new NamespacedName(ROOT, "default");
    public static final NamespacedName IDX_TEXT = new NamespacedName(ROOT, "Text");
    public static final NamespacedName IDX_MATCH = new NamespacedName(ROOT, "match");
    /**
     * IDX_NAME shares the local name "name" with FoafNamespace.FOAF_NAME but not the namespace, so
     * the two are not equal.
     */
    public static final NamespacedName IDX_NAME = new NamespacedName(ROOT, "name");
    public static final NamespacedName IDX_WEIGHT = new NamespacedName(ROOT, "weight");

    // Re-indexing
    public static final NamespacedName RI_REQUEST = new NamespacedName(ROOT, "ReindexRequest");
    public static final NamespacedName RI_INDEX_SCOPE = new NamespacedName(ROOT, "indexScope");

    // Services
    public static final NamespacedName SVC_SERVICE = new NamespacedName(ROOT, "service");
    /**
     * Used by the mailer REST service: status takes "running" or "disabled", and the service
     * description also carries service and queued.
     */
    public static final NamespacedName SVC_STATUS = new NamespacedName(ROOT, "status");
    public static final NamespacedName SVC_QUEUED = new NamespacedName(ROOT, "queued");
    /**
     * DefaultSender links the service description to a separate resource that carries the from and
     * replyTo literals.
     */
    public static final NamespacedName SVC_DEFAULT_SENDER = new NamespacedName(ROOT, "DefaultSender");
    public static final NamespacedName SVC_DEFAULT_SENDER_FROM = new NamespacedName(ROOT, "from");
    public static final NamespacedName SVC_DEFAULT_SENDER_REPLY_TO = new NamespacedName(ROOT, "replyTo");

    // Transactions
    public static final NamespacedName TX_TRANSACTION = new NamespacedName(ROOT, "Transaction");
    public static final NamespacedName TX_EXPIRES = new NamespacedName(ROOT, "expires");
    public static final NamespacedName TX_COMPLETION = new NamespacedName(ROOT, "completion");
    public static final NamespacedName TX_INCLUDED = new NamespacedName(ROOT, "included");

    // Extended Properties
    public static final NamespacedName EXT_EXTENSION = new NamespacedName(ROOT, "extension");
    /**
     * Extended property value types; each string size and each numeric kind gets its own name.
     */
    public static final NamespacedName EXT_SMALL_STRING = new NamespacedName(ROOT, "smallString");
    public static final NamespacedName EXT_MED_STRING = new NamespacedName(ROOT, "mediumString");
    public static final NamespacedName EXT_LARGE_STRING = new NamespacedName(ROOT, "largeString");

    public static final NamespacedName EXT_BIG_DECIMAL = new NamespacedName(ROOT, "bigDecimal");
    public static final NamespacedName EXT_BOOLEAN = new NamespacedName(ROOT, "boolean");
    public static final NamespacedName EXT_INTEGER = new NamespacedName(ROOT, "integer");
    public static final NamespacedName EXT_LONG = new NamespacedName(ROOT, "long");

    public static final NamespacedName EXT_TIMESTAMP = new NamespacedName(ROOT, "timestamp");

}
