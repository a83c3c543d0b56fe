// Stand-in for the cloud backend client's CloudQuery (no registry serves the client): which entities to list.
package com.google.cloud.backend.android;

/** A query on one kind: optional filter and sort, a limit and whether it keeps running. */
public class CloudQuery {

    public enum Order {
        ASC, DESC
    }

    /** PAST answers once; FUTURE answers on each later change of the kind; FUTURE_AND_PAST does both. */
    public enum Scope {
        PAST, FUTURE, FUTURE_AND_PAST
    }

    final String kind;
    String sortProperty;
    Order order;
    int limit;
    Scope scope = Scope.PAST;
    String filterProperty;
    Object filterValue;

    public CloudQuery(String kind) {
        this.kind = kind;
    }

    public void setSort(String property, Order order) {
        this.sortProperty = property;
        this.order = order;
    }

    /** At most this many results; 0 for no limit. */
    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }
}
