/*
 * Spreads HTTP requests over a group of hosts, moving failing hosts out of a good list and
 * retrying GET requests. The request methods return FailoverRequest objects. Their execute picks a
 * host from good (always the first in failover mode, a rotating counter in round robin), builds
 * the url and moves the host to bad on an exception or on a code that is neither 2xx/3xx nor 4xx.
 * An optional scheduled HealthChecker probes the hosts on a fixed period, moving recovered hosts
 * back to good and failing ones to bad. All three host lists are copy-on-write, and moves between
 * good and bad happen under one lock.
 */
package com.dorsatec.utils.http;

import com.dorsatec.utils.Utils;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpFailoverManager {

	/**
	 * The request loop runs while tries <= RETRIES, so it makes RETRIES + 1 attempts. The default
	 * of 0 gives a single attempt.
	 */
	private static final int RETRIES = Utils.prop(0, "httpfailover.retries");

	private static Logger log = LoggerFactory.getLogger(HttpFailoverManager.class);

	private List<String> hosts = new CopyOnWriteArrayList<String>();

	private List<String> good;

	private List<String> bad;

	private String mode = "failover"; // vs round robin

	private AtomicLong count = new AtomicLong();

	private String healthCheckPath = "/";

	private ReentrantLock lock = new ReentrantLock();

	private ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

	/**
	 * Works on copies of both lists so moves made during the pass do not disturb the iteration.
	 * Bad hosts are probed first, so a host restored in this pass is probed again in the good
	 * loop.
	 */
	public class HealthChecker implements Runnable {

		@Override
		public void run() {
			for (String host : new ArrayList<>(bad)) {
				if (checkHealth(host)) {
					moveToGood(host);
				}
			}
			for (String host : new ArrayList<>(good)) {
				if (!checkHealth(host)) {
					moveToBad(host);
				}
			}
		}

	}

	public HttpFailoverManager(List<String> hosts) {
		for (String host : hosts) {
			if (host.startsWith("http")) {
				this.hosts.add(host);
			} else {
				this.hosts.add("http://" + host);
			}
		}

		if (this.hosts.size() > 1) {
			log.info("Configured failover group with: " + StringUtils.join(this.hosts, ","));
		}
		// Seeds the round-robin counter with a random value from 0 to hosts.size() inclusive.
		count.set(new Random().nextInt(hosts.size() + 1));
		this.good = new CopyOnWriteArrayList<String>();
		this.bad = new CopyOnWriteArrayList<String>();
		this.good.addAll(this.hosts);
	}

	public List<String> getHosts() {
		return hosts;
	}

	public HttpFailoverManager healthCheck(String path, int seconds) {
		// With one host no checker is scheduled and the path is not stored. moveToBad also never
		// removes a lone host.
		if (hosts.size() <= 1) {
			return this;
		}
		healthCheckPath = path;
		executor.scheduleAtFixedRate(new HealthChecker(), seconds, seconds, TimeUnit.SECONDS);
		return this;
	}

	public HttpFailoverManager roundRobin() {
		mode = "round robin";
		return this;
	}

	public HttpRequest post(String path, Object body) {
		return new FailoverRequest("POST", path, body);
	}

	public HttpRequest get(String path) {
		return new FailoverRequest("GET", path, null);
	}

	public HttpRequest delete(String path) {
		return new FailoverRequest("DELETE", path, null);
	}

	public HttpRequest put(String path, Object body) {
		return new FailoverRequest("PUT", path, body);
	}

	public HttpRequest head(String path) {
		return new FailoverRequest("HEAD", path, null);
	}

	public HttpRequest options(String path) {
		return new FailoverRequest("OPTIONS", path, null);
	}

	private void moveToBad(String host) {
		if (hosts.size() == 1) {
			return;
		}
		log.warn("Removing {} from pool", host);
		lock.lock();
		try {
			good.remove(host);
			// Keeps bad free of duplicates when several failures report the same host.
			if (!bad.contains(host)) {
				bad.add(host);
			}
		} finally {
			lock.unlock();
		}
	}

	private void moveToGood(String host) {
		log.info("Adding {} back to  pool", host);
		lock.lock();
		try {
			bad.remove(host);
			good.add(host);
		} finally {
			lock.unlock();
		}
	}

	private boolean checkHealth(String host) {
		try {
			// Requests the host's root URL plus healthCheckPath. Any exception, such as a refused
			// connection, counts as unhealthy. A 2xx or 3xx code counts as healthy.
			HttpResponse response = HttpRequest.get(HttpUtils.getRootUrl(host) + healthCheckPath).execute();
			return response.close().isOK();
		} catch (Exception e) {
			return false;
		}
	}

	private class FailoverRequest extends HttpRequest {
		private String path;

		public FailoverRequest(String method, String url, Object body, Map<String, String> headers) {
			// The url starts out null. selectHost sets it on every attempt, so each retry can
			// target a different host.
			super(method, null, body, headers);
			this.path = url;
		}

		public FailoverRequest(String method, String url, Object body) {
			super(method, null, body);
			this.path = url;
		}

		@Override
		public HttpResponse execute() {
			int tries = 0;
			HttpResponse response = null;
			while (tries <= RETRIES) {
				tries++;
				String host = selectHost();
				try {
					response = super.execute();
				} catch (Exception e) {
					// An exception becomes a response with code -1 and the exception message as
					// its body, so callers receive a response rather than a thrown error.
					response = new HttpResponse(this, response == null ? null : response._response);
					response.setRequest(this);
					response.setException(e);
					response.setCode(-1);
					if (e.getMessage() != null) {
						response.setInputStream(new ByteArrayInputStream(e.getMessage().getBytes()));
					}
					moveToBad(host);
					log.debug("Error executing:" + path, e);
				}
				// A 4xx is returned at once, and the host stays in good, because the code treats
				// it as the request's fault, not the host's.
				if (response.isOK() || response.isClientError()) {
					return response;
				}
				moveToBad(host);
				// Only GET is retried on another host. Other methods return the first failed
				// response after the host is marked bad.
				if (!method.equals("GET")) {
					return response;
				}
				if (good.isEmpty()) {
					return response;
				}
			}
			return response;
		}

		@Override
		public Future<HttpResponse> executeAsync() {
			// The same host choice and retries as execute; the body is read and the response
			// closed, as for any async request.
			return HttpUtils.pool.submit(() -> execute().readString().close());
		}
		
		private String selectHost() {
			String host;
			// When every host is bad, or there is only one, the first configured host is used.
			if (hosts.size() == 1 || good.isEmpty()) {
				host = hosts.get(0);
			} else if ("round robin".equals(mode)) {
				// incrementAndGet then modulo: a counter at 7 with three good hosts becomes 8, and
				// 8 % 3 = 2 picks the third good host.
				host = good.get((int) (count.incrementAndGet() % good.size()));
			} else {
				// Failover mode sends all traffic to the first good host until that host is marked
				// bad.
				host = good.get(0);
			}
			url = host + (path.startsWith("/") ? "" : "/") + path;
			return host;
		}
	}
	
	@Override
	public String toString() {
		return "HttpFailoverManager[" + hosts + "]";
	}

	public List<String> getGood() {
		return good;
	}

	public void setGood(List<String> good) {
		this.good = good;
	}

	public List<String> getBad() {
		return bad;
	}

	public void setBad(List<String> bad) {
		this.bad = bad;
	}

}
