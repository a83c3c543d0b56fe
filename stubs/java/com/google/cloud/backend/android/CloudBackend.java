// Stand-in for the cloud backend and its client (no registry serves the client): entities kept in memory for the process.
package com.google.cloud.backend.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The backend as one activity's client sees it. Entities are kept per application, that is for the
 * process. Results go to the handlers later, on the main thread. A FUTURE or FUTURE_AND_PAST query
 * is answered again after each change of its kind until clearAllSubscription.
 */
public class CloudBackend {

    /**
     * Entities live only in this process's memory, one store per application context, whereas the
     * real client sends them to the backend server's datastore; in this stub nothing outlives the
     * process or reaches other devices.
     */
    private static final Map<Context, Store> sStores = new WeakHashMap<Context, Store>();

    private final CloudBackendActivity mActivity;
    private final Store mStore;

    CloudBackend(CloudBackendActivity activity) {
        mActivity = activity;
        Context app = activity.getApplicationContext();
        synchronized (sStores) {
            Store store = sStores.get(app);
            if (store == null) {
                store = new Store();
                sStores.put(app, store);
            }
            mStore = store;
        }
    }

    public void list(CloudQuery query, CloudCallbackHandler<List<CloudEntity>> handler) {
        if (query.scope != CloudQuery.Scope.PAST) {
            synchronized (mStore) {
                mStore.subscriptions.add(new Subscription(this, query, handler));
            }
        }
        if (query.scope != CloudQuery.Scope.FUTURE) {
            complete(handler, run(query));
        }
    }

    /** Lists the entities of a kind whose property (or "_createdBy" and the like) matches the value. */
    public void listByProperty(String kind, String property, F.Op op, Object value,
            CloudQuery.Order order, int limit, CloudQuery.Scope scope,
            CloudCallbackHandler<List<CloudEntity>> handler) {
        // This stub ignores op and always tests for equality, whereas the real backend also
        // applies comparison operators such as LT and GT.
        CloudQuery query = new CloudQuery(kind);
        query.filterProperty = property;
        query.filterValue = value;
        if (order != null) {
            query.setSort(property, order);
        }
        query.setLimit(limit);
        query.setScope(scope);
        list(query, handler);
    }

    /** Stores a new entity, created and updated now (or at the update time it carries) by the signed-in account. */
    public void insert(CloudEntity entity, CloudCallbackHandler<CloudEntity> handler) {
        Date now = entity.getUpdatedAt() != null ? entity.getUpdatedAt() : new Date();
        CloudEntity stored = entity.copy(UUID.randomUUID().toString(), now, now,
                mActivity.getAccountName());
        synchronized (mStore) {
            mStore.entities.put(stored.getId(), stored);
        }
        complete(handler, stored.copy());
        changed(stored.getKind());
    }

    /** Replaces the stored entity of the same id; an unknown id goes to onError. */
    public void update(CloudEntity entity, CloudCallbackHandler<CloudEntity> handler) {
        CloudEntity stored = null;
        synchronized (mStore) {
            CloudEntity old = entity.getId() == null ? null : mStore.entities.get(entity.getId());
            if (old != null) {
                stored = entity.copy(old.getId(), old.getCreatedAt(), new Date(), old.getCreatedBy());
                mStore.entities.put(stored.getId(), stored);
            }
        }
        if (stored == null) {
            fail(handler, new IOException("No entity with id " + entity.getId()));
            return;
        }
        complete(handler, stored.copy());
        changed(stored.getKind());
    }

    public void delete(CloudEntity entity) throws IOException {
        CloudEntity old;
        synchronized (mStore) {
            old = entity.getId() == null ? null : mStore.entities.remove(entity.getId());
        }
        if (old == null) {
            throw new IOException("No entity with id " + entity.getId());
        }
        changed(old.getKind());
    }

    /** Ends the running queries that this client started. */
    public void clearAllSubscription() {
        synchronized (mStore) {
            for (Iterator<Subscription> it = mStore.subscriptions.iterator(); it.hasNext();) {
                if (it.next().owner == this) {
                    it.remove();
                }
            }
        }
    }

    private void changed(String kind) {
        List<Subscription> subscriptions = new ArrayList<Subscription>();
        synchronized (mStore) {
            for (Subscription s : mStore.subscriptions) {
                if (s.query.kind.equals(kind)) {
                    subscriptions.add(s);
                }
            }
        }
        for (Subscription s : subscriptions) {
            complete(s.handler, run(s.query));
        }
    }

    private List<CloudEntity> run(final CloudQuery query) {
        List<CloudEntity> results = new ArrayList<CloudEntity>();
        synchronized (mStore) {
            for (CloudEntity e : mStore.entities.values()) {
                // EQ is the only operator.
                if (e.getKind().equals(query.kind) && (query.filterProperty == null
                        || compare(valueOf(e, query.filterProperty), query.filterValue) == 0)) {
                    results.add(e.copy());
                }
            }
        }
        if (query.sortProperty != null) {
            Collections.sort(results, new Comparator<CloudEntity>() {
                @Override
                public int compare(CloudEntity a, CloudEntity b) {
                    int c = CloudBackend.compare(valueOf(a, query.sortProperty),
                            valueOf(b, query.sortProperty));
                    return query.order == CloudQuery.Order.DESC ? -c : c;
                }
            });
        }
        if (query.limit > 0 && results.size() > query.limit) {
            results = new ArrayList<CloudEntity>(results.subList(0, query.limit));
        }
        return results;
    }

    private static Object valueOf(CloudEntity e, String property) {
        if ("_createdBy".equals(property)) {
            return e.getCreatedBy();
        } else if ("_createdAt".equals(property)) {
            return e.getCreatedAt();
        } else if ("_updatedAt".equals(property)) {
            return e.getUpdatedAt();
        }
        return e.get(property);
    }

    /** Orders null first, numbers by value, values of one class by their own order, others as text. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        } else if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        } else if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }

    private static <T> void complete(final CloudCallbackHandler<T> handler, final T result) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onComplete(result);
            }
        });
    }

    private static void fail(final CloudCallbackHandler<?> handler, final IOException e) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                handler.onError(e);
            }
        });
    }

    private static class Store {
        final Map<String, CloudEntity> entities = new LinkedHashMap<String, CloudEntity>();
        final List<Subscription> subscriptions = new ArrayList<Subscription>();
    }

    private static class Subscription {
        final CloudBackend owner;
        final CloudQuery query;
        final CloudCallbackHandler<List<CloudEntity>> handler;

        Subscription(CloudBackend owner, CloudQuery query,
                CloudCallbackHandler<List<CloudEntity>> handler) {
            this.owner = owner;
            this.query = query;
            this.handler = handler;
        }
    }
}
