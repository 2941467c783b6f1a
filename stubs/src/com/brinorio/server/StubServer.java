// Stand-in for the server the app talks to, for tests and manual runs (JDK HttpServer on
// 127.0.0.1 only, everything kept in memory). It registers devices for the enrollment keys it is
// started with, answers the debug enrolment GET, keeps uploaded changes and attachments, returns
// stored objects as updates and serves one application folder.
// Alone: mvn -B -ntp -q compile exec:java@server -Dexec.mainClass=com.brinorio.server.StubServer \
//   -Dexec.arguments=PORT,APP_DIR,KEY... (exec.arguments, not exec.args, which would reach the aapt run)
package com.brinorio.server;

import com.brinorio.Message;
import com.google.protobuf.ByteString;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;

public class StubServer {
	private final HttpServer http;
	private final File appDir;
	private final Set<Long> keys = new HashSet<Long>();
	private final SecureRandom random = new SecureRandom();
	/** enrollment id -> password */
	private final Map<ByteString, Long> enrollments = new HashMap<ByteString, Long>();
	private final Map<ByteString, Message.Item> items = new LinkedHashMap<ByteString, Message.Item>();
	private final Map<ByteString, Long> itemUpdateIds = new HashMap<ByteString, Long>();
	private final Map<ByteString, Message.Attachment> attachments = new HashMap<ByteString, Message.Attachment>();
	private long updateId = 0;

	public StubServer(int port, File appDir, long... enrollmentKeys) throws IOException {
		this.appDir = appDir;
		for (long key : enrollmentKeys) {
			keys.add(key);
		}
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				try {
					if ("GET".equals(exchange.getRequestMethod())) {
						debugEnroll(exchange);
					} else {
						Message.Request request = Message.Request.parseFrom(exchange.getRequestBody());
						send(exchange, 200, answer(request).toByteArray());
					}
				} catch (Exception e) {
					send(exchange, 500, String.valueOf(e).getBytes("UTF-8"));
				} finally {
					exchange.close();
				}
			}
		});
	}

	public static void main(String[] args) throws Exception {
		long[] keys = new long[args.length - 2];
		for (int i = 2; i < args.length; i++) {
			keys[i - 2] = Long.parseLong(args[i]);
		}
		StubServer server = new StubServer(Integer.parseInt(args[0]), new File(args[1]), keys);
		server.start();
		for (long key : keys) {
			System.out.println("Enrollment URI: " + server.getEnrollmentUri(key));
		}
	}

	public void start() {
		http.start();
	}

	public void stop() {
		http.stop(0);
	}

	public String getUrl() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	/** The base URL devices POST their requests to. */
	public String getBaseUrl() {
		return getUrl() + "/mobile/";
	}

	public String getEnrollmentUri(long key) throws IOException {
		return getUrl() + "/enroll?k=" + key + "&u=" + URLEncoder.encode(getBaseUrl(), "UTF-8");
	}

	public synchronized List<Message.Item> getItems() {
		return new ArrayList<Message.Item>(items.values());
	}

	public synchronized Message.Attachment getAttachment(ByteString id) {
		return attachments.get(id);
	}

	/** Stores an object as if a device had uploaded it. */
	public synchronized void put(Message.Item item) {
		store(item, false);
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	/** GET /enroll?device_id&token&device_description: the token is one of the enrollment keys. */
	private void debugEnroll(HttpExchange exchange) throws IOException {
		String token = null;
		String query = exchange.getRequestURI().getQuery();
		for (String pair : (query == null ? "" : query).split("&")) {
			if (pair.startsWith("token=")) {
				token = pair.substring(6);
			}
		}
		if (!exchange.getRequestURI().getPath().equals("/enroll") || token == null
				|| !token.matches("-?[0-9]+") || !keys.contains(Long.parseLong(token))) {
			send(exchange, 404, "Token not found".getBytes("UTF-8"));
			return;
		}
		String json = "{\"enrollment_url\": \"" + getEnrollmentUri(Long.parseLong(token))
				+ "\", \"auth_token\": \"" + random.nextLong() + "\"}";
		send(exchange, 200, json.getBytes("UTF-8"));
	}

	private synchronized Message.Reply answer(Message.Request request) throws IOException {
		Message.Reply.Builder reply = Message.Reply.newBuilder();
		ByteString payload = request.getPayload();
		if (request.getType() == Message.Request.Type.REGISTER_USER) {
			Message.RegisterUser register = Message.RegisterUser.parseFrom(payload);
			if (!keys.contains(register.getEnrollmentKey())) {
				return reply.setError("Enrollment key not found").build();
			}
			return reply.setPayload(register(register).toByteString()).build();
		}
		Long password = enrollments.get(request.getEnrollmentId());
		if (password == null || password.longValue() != request.getKey()) {
			return reply.setError("Not enrolled").build();
		}
		switch (request.getType()) {
		case UPLOAD:
			upload(Message.CRUD.parseFrom(Message.StfMessage.parseFrom(payload).getPayload()));
			break;
		case UPLOAD_ATTACHMENT:
			Message.Attachment attachment = Message.Attachment.parseFrom(payload);
			attachments.put(attachment.getId(), attachment);
			break;
		case GET_APPLICATION:
			reply.setPayload(getApplication(Message.ApplicationPackage.parseFrom(payload).getTag()).toByteString());
			break;
		case GET_UPDATES:
			reply.setPayload(getUpdates(Message.Updates.parseFrom(payload).getUpdateId()).toByteString());
			break;
		default:
			reply.setError("Unknown request");
		}
		return reply.build();
	}

	/**
	 * Without preregister a device is registered; preregister only tells the device its account.
	 * The user type is the sample application's one object type; no user object is stored.
	 */
	private Message.UserCredentials register(Message.RegisterUser register) {
		long key = register.getEnrollmentKey();
		Message.UserCredentials.Builder credentials = Message.UserCredentials.newBuilder();
		credentials.setAccountId("account-" + key);
		credentials.setAccountLabel("Account " + key);
		credentials.setAppName(appDir.getName());
		if (!register.getPreregister()) {
			ByteString id = randomId();
			long password = random.nextLong();
			enrollments.put(id, password);
			credentials.setEnrollmentId(id).setPassword(password).setUserId(randomId());
			credentials.setUserName("User " + key).setUserType("person");
		}
		return credentials.build();
	}

	private ByteString randomId() {
		byte[] id = new byte[16];
		random.nextBytes(id);
		return ByteString.copyFrom(id);
	}

	private void upload(Message.CRUD crud) {
		for (Message.Item item : crud.getCreateList()) {
			store(item, true);
		}
		for (Message.Item item : crud.getUpdateList()) {
			store(item, true);
		}
		for (Message.Item item : crud.getDeleteList()) {
			items.remove(item.getId());
			itemUpdateIds.remove(item.getId());
		}
		for (Message.Relationship rel : crud.getClearList()) {
			setRelationship(rel, false);
		}
		for (Message.Relationship rel : crud.getAddList()) {
			setRelationship(rel, true);
		}
	}

	/** With merge, the attributes given replace those of the same name and the others stay. */
	private void store(Message.Item item, boolean merge) {
		Message.Item old = items.get(item.getId());
		Message.Item.Builder stored = Message.Item.newBuilder(item);
		if (merge && old != null) {
			stored = Message.Item.newBuilder(old).clearAttribute();
			for (Message.Attribute attribute : old.getAttributeList()) {
				if (!hasAttribute(item, attribute.getName())) {
					stored.addAttribute(attribute);
				}
			}
			stored.addAllAttribute(item.getAttributeList());
		}
		items.put(item.getId(), stored.build());
		itemUpdateIds.put(item.getId(), ++updateId);
	}

	private static boolean hasAttribute(Message.Item item, String name) {
		for (Message.Attribute attribute : item.getAttributeList()) {
			if (attribute.getName().equals(name)) {
				return true;
			}
		}
		return false;
	}

	/** The relationship's right is the object that holds the link; its left is the object linked to. */
	private void setRelationship(Message.Relationship rel, boolean add) {
		Message.Item item = items.get(rel.getRight());
		if (item == null) {
			return;
		}
		Message.Item.Builder stored = Message.Item.newBuilder(item).clearRelationship();
		for (Message.Relationship old : item.getRelationshipList()) {
			if (!old.getName().equals(rel.getName())) {
				stored.addRelationship(old);
			}
		}
		if (add) {
			stored.addRelationship(rel);
		}
		items.put(item.getId(), stored.build());
		itemUpdateIds.put(item.getId(), ++updateId);
	}

	private Message.Updates getUpdates(long since) {
		Message.Updates.Builder updates = Message.Updates.newBuilder().setUpdateId(updateId);
		for (Message.Item item : items.values()) {
			if (itemUpdateIds.get(item.getId()) > since) {
				updates.addItem(item);
			}
		}
		return updates.build();
	}

	/** The tag is the newest modification time in the folder; the device's own tag gets an empty package. */
	private Message.ApplicationPackage getApplication(String deviceTag) throws IOException {
		File[] files = appDir.listFiles();
		Arrays.sort(files);
		long modified = 0;
		for (File file : files) {
			modified = Math.max(modified, file.lastModified());
		}
		String tag = String.valueOf(modified);
		Message.ApplicationPackage.Builder app = Message.ApplicationPackage.newBuilder();
		if (tag.equals(deviceTag)) {
			return app.build();
		}
		app.setTag(tag);
		for (File file : files) {
			if (file.isFile()) {
				app.addFileBuilder().setName(file.getName()).setData(ByteString.copyFrom(FileUtils.readFileToByteArray(file)));
			}
		}
		return app.build();
	}
}
