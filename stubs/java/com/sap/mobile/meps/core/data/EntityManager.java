// Stand-in for the framework's data layer: answers query chains from the cache or the OData
// service, sends custom requests and passes collection changes on to subscribers. Server work
// runs on a background thread; every answer reaches its handler on the main thread, in chain
// order. In offline mode the service is the back-end stand-in, run in-process on the app's demo
// data, and custom requests succeed without being sent.
package com.sap.mobile.meps.core.data;

import android.os.Handler;
import android.os.Looper;

import com.sap.mobile.lib.sdmparser.ISDMODataSchema;
import com.sap.mobile.lib.sdmparser.ISDMODataServiceDocument;
import com.sap.mobile.lib.sdmparser.SDMParser;
import com.sap.mobile.meps.core.AppContext;
import com.sap.mobile.meps.core.PreferencesBase;
import com.sap.mobile.meps.core.data.entities.DataCollection;
import com.sap.mobile.meps.core.data.entities.DataCollectionItem;
import com.sap.mobile.meps.core.data.entities.EntityBase;
import com.sap.mobile.meps.core.util.DateAndTime;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import backend.ApprovalsService;

public class EntityManager {
	/** What the entity manager does after an error handler has run. */
	public enum ProcessCode {
		CONTINUE, STOP
	}

	/** The preference holding the OData service root URL. */
	public static final String SERVER_URL_PREFERENCE = "server_url";

	private static EntityManager instance;
	private static ApprovalsService offlineService;

	private final ExecutorService worker = Executors.newSingleThreadExecutor();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Map<String, List<ICollectionChangedHandler>> subscribers = new HashMap<String, List<ICollectionChangedHandler>>();

	public static synchronized EntityManager getInstance() {
		if (instance == null) {
			instance = new EntityManager();
		}
		return instance;
	}

	/** Starts over with an empty memory cache. */
	public void reInit() {
		CacheHandler.clearMemory();
	}

	public void query(EntityQuery query, IEntityQueryHandler handler) {
		runStep(query, 0, handler);
	}

	/**
	 * The first step's result as the cache holds it, or null. A collection asked for without a
	 * filter is answered by its cached result for any filter.
	 */
	public EntityBase queryFirstFromCache(EntityQuery query) {
		EntityDescriptor descriptor = query.descriptors.get(0);
		EntityBase cached = CacheHandler.get(descriptor);
		if (cached == null && descriptor.getEntityType() == EntityDescriptor.EntityType.Collection
				&& descriptor.getPath().length() == 0) {
			cached = CacheHandler.getCollection(descriptor);
		}
		return cached;
	}

	private void runStep(final EntityQuery query, final int index, final IEntityQueryHandler handler) {
		final EntityDescriptor descriptor = query.descriptors.get(index);
		final EntityQueryOptions options = query.options.get(index);
		final boolean isLast = index == query.descriptors.size() - 1;
		final EntityBase cached = options.bypassCache ? null : CacheHandler.get(descriptor);
		if (cached != null) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					handler.entityQuerySuccess(descriptor, cached, isLast, true);
					if (!isLast) {
						runStep(query, index + 1, handler);
					}
				}
			});
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				final Answer answer = fetch(descriptor);
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (answer.status != null) {
							ProcessCode code = handler.entityQueryError(descriptor, answer.status, answer.message, isLast);
							if (code == ProcessCode.CONTINUE && !isLast) {
								runStep(query, index + 1, handler);
							}
							return;
						}
						if (options.cacheResult) {
							CacheHandler.put(descriptor, answer.entity, answer.body, options.persist);
						}
						handler.entityQuerySuccess(descriptor, answer.entity, isLast, false);
						if (!isLast) {
							runStep(query, index + 1, handler);
						}
					}
				});
			}
		});
	}

	public void sendCustomRequest(final CustomRequestBase request, Object unused, final IEntityCustomRequestHandler handler) {
		if (AppContext.offlineMode) {
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					handler.entityCustomRequestSuccess(request, null);
				}
			});
			return;
		}
		worker.execute(new Runnable() {
			@Override
			public void run() {
				Object result = null;
				EntityRequestStatus status = null;
				String message = null;
				int code = 0;
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpRequestBase http = newRequest(request.getRequestMethod(), request.getRequestUrl(serverUrl(), null));
					for (Map.Entry<String, String> header : request.headers.entrySet()) {
						if (!header.getKey().equalsIgnoreCase("Content-Length")) { // the client sets it
							http.setHeader(header.getKey(), header.getValue());
						}
					}
					HttpResponse response = client.execute(http);
					code = response.getStatusLine().getStatusCode();
					result = request.parseResponse(response);
				} catch (IOException e) {
					status = EntityRequestStatus.NETWORK_ERROR;
					message = e.toString();
				} catch (Exception e) { // with no answer yet, a URL the client cannot take
					status = code == 0 ? EntityRequestStatus.NETWORK_ERROR : statusOf(code);
					message = e.getMessage();
				} finally {
					client.getConnectionManager().shutdown();
				}
				final Object finalResult = result;
				final EntityRequestStatus finalStatus = status;
				final String finalMessage = message;
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						if (finalStatus == null) {
							handler.entityCustomRequestSuccess(request, finalResult);
						} else {
							handler.entityCustomRequestError(request, finalStatus, finalMessage);
						}
					}
				});
			}
		});
	}

	public synchronized void subscribeForCollectionChanges(String collectionId, ICollectionChangedHandler handler) {
		List<ICollectionChangedHandler> list = subscribers.get(collectionId);
		if (list == null) {
			list = new ArrayList<ICollectionChangedHandler>();
			subscribers.put(collectionId, list);
		}
		if (!list.contains(handler)) {
			list.add(handler);
		}
	}

	public synchronized void unsubscribeFromCollectionChanges(String collectionId, ICollectionChangedHandler handler) {
		List<ICollectionChangedHandler> list = subscribers.get(collectionId);
		if (list != null) {
			list.remove(handler);
		}
	}

	/** Tells the collection's subscribers; itemId may be null. */
	public void fireCollectionChanged(String collectionId, String itemId, ICollectionChangedHandler.ActionType action) {
		List<ICollectionChangedHandler> list;
		synchronized (this) {
			list = subscribers.containsKey(collectionId)
					? new ArrayList<ICollectionChangedHandler>(subscribers.get(collectionId))
					: new ArrayList<ICollectionChangedHandler>();
		}
		for (ICollectionChangedHandler h : list) {
			h.onCollectionChanged(collectionId, itemId, action);
		}
	}

	// ---- transport and parsing ----

	private static final class Answer {
		EntityBase entity;
		String body;
		EntityRequestStatus status;
		String message;
	}

	static final class MetadataEntity extends EntityBase {
		final ISDMODataSchema schema;

		MetadataEntity(ISDMODataSchema schema) {
			this.schema = schema;
		}
	}

	static final class ServiceDocumentEntity extends EntityBase {
		final ISDMODataServiceDocument document;

		ServiceDocumentEntity(ISDMODataServiceDocument document) {
			this.document = document;
		}
	}

	/** The path and query of the descriptor's resource below the service root. */
	private static String relativeUrl(EntityDescriptor d) {
		switch (d.getEntityType()) {
		case ServiceDoc:
			return "/?$format=json";
		case Metadata:
			return "/$metadata";
		case Collection:
			String filter = d.getPath();
			return "/" + d.getCollectionId() + (filter.length() == 0 ? "?" : CustomRequestBase.encode(filter) + "&")
					+ "$format=json";
		default:
			return "/" + CustomRequestBase.encode(d.getPath()) + "?$format=json";
		}
	}

	private Answer fetch(EntityDescriptor descriptor) {
		Answer answer = new Answer();
		String url = relativeUrl(descriptor);
		int code;
		try {
			if (AppContext.offlineMode) {
				int q = url.indexOf('?');
				ApprovalsService.Response r = offlineService().handle("GET", q < 0 ? url : url.substring(0, q),
						q < 0 ? null : url.substring(q + 1));
				code = r.status;
				answer.body = new String(r.body, StandardCharsets.UTF_8);
			} else {
				DefaultHttpClient client = new DefaultHttpClient();
				try {
					HttpResponse response = client.execute(new HttpGet(serverUrl() + url));
					code = response.getStatusLine().getStatusCode();
					answer.body = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
		} catch (IOException | IllegalArgumentException e) { // also a URL the client cannot take
			answer.status = EntityRequestStatus.NETWORK_ERROR;
			answer.message = e.toString();
			return answer;
		}
		if (code >= 300) {
			answer.status = statusOf(code);
			answer.message = errorMessage(code, answer.body);
			return answer;
		}
		try {
			answer.entity = parse(descriptor, answer.body);
		} catch (Exception e) {
			answer.status = EntityRequestStatus.PARSE_ERROR;
			answer.message = e.toString();
		}
		return answer;
	}

	private static String errorMessage(int code, String body) {
		try {
			return new JSONObject(body).getJSONObject("error").getJSONObject("message").getString("value");
		} catch (Exception e) {
			return "HTTP " + code;
		}
	}

	private static EntityRequestStatus statusOf(int httpCode) {
		if (httpCode >= 400 && httpCode < 500) {
			return EntityRequestStatus.CLIENT_ERROR;
		}
		return httpCode >= 500 ? EntityRequestStatus.SERVER_ERROR : EntityRequestStatus.PARSE_ERROR;
	}

	static EntityBase parse(EntityDescriptor descriptor, String body) throws Exception {
		switch (descriptor.getEntityType()) {
		case ServiceDoc:
			return new ServiceDocumentEntity(SDMParser.parseServiceDocument(body));
		case Metadata:
			return new MetadataEntity(SDMParser.parseSchema(body));
		case Collection:
			JSONArray results = new JSONObject(body).getJSONObject("d").getJSONArray("results");
			DataCollection<DataCollectionItem> collection = new DataCollection<DataCollectionItem>();
			for (int i = 0; i < results.length(); i++) {
				DataCollectionItem item = descriptor.getItemClass().newInstance();
				item.readFrom(results.getJSONObject(i));
				collection.getItems().add(item);
			}
			return collection;
		default:
			DataCollectionItem item = descriptor.getItemClass().newInstance();
			item.readFrom(new JSONObject(body).getJSONObject("d"));
			return item;
		}
	}

	/** The descriptor in the persisted form of a cache entry. */
	static JSONObject jsonOf(EntityDescriptor d) throws Exception {
		JSONObject json = new JSONObject();
		json.put("type", d.getEntityType().name());
		json.put("collection", d.getCollectionId());
		json.put("path", d.getPath());
		json.put("filterInId", d.isFilterInCollectionId());
		json.put("class", d.getItemClass() == null ? "" : d.getItemClass().getName());
		return json;
	}

	@SuppressWarnings("unchecked")
	static EntityDescriptor descriptorOf(JSONObject json) throws Exception {
		EntityDescriptor.EntityType type = EntityDescriptor.EntityType.valueOf(json.getString("type"));
		if (type == EntityDescriptor.EntityType.ServiceDoc) {
			return EntityDescriptor.ServiceDoc;
		}
		if (type == EntityDescriptor.EntityType.Metadata) {
			return EntityDescriptor.Metadata;
		}
		Class<? extends DataCollectionItem> cls = (Class<? extends DataCollectionItem>) Class.forName(json.getString("class"));
		if (type == EntityDescriptor.EntityType.CollectionItem) {
			return EntityDescriptor.createForCollectionItem(json.getString("collection"), json.getString("path"), cls);
		}
		EntityDescriptor d = EntityDescriptor.createForCollection(json.getString("collection"), json.getString("path"), cls);
		d.setFilterInCollectionId(json.getBoolean("filterInId"));
		return d;
	}

	private static HttpRequestBase newRequest(int method, String url) {
		switch (method) {
		case CustomRequestBase.GET:
			return new HttpGet(url);
		case CustomRequestBase.PUT:
			return new HttpPut(url);
		default:
			return new HttpPost(url);
		}
	}

	private static String serverUrl() {
		try {
			return ((PreferencesBase) AppContext.getPreferences()).getStringPreference(SERVER_URL_PREFERENCE);
		} catch (Exception e) {
			return "";
		}
	}

	private static synchronized ApprovalsService offlineService() throws IOException {
		if (offlineService == null) {
			offlineService = new ApprovalsService(new InputStreamReader(
					AppContext.getAppContext().getAssets().open("demo_data.txt"), StandardCharsets.UTF_8),
					DateAndTime.OFFLINE_TODAY);
		}
		return offlineService;
	}
}
