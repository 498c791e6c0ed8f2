/*
 * Stand-in for the vendor's car-command backend (for tests and the start command, not part of
 * the app): a plain HTTPS server on localhost that keeps the state the real one keeps and answers
 * each request from it.
 *
 * start() serves HTTPS on a free localhost port with a certificate made for "localhost" (okhttp-tls
 * HeldCertificate), which the run then trusts (the default SSLSocketFactory of HttpsURLConnection,
 * trusting it beside the platform's roots). The app keeps its URLs: an "https" URL stream handler,
 * installed once per JVM, sends the two service-map hosts (cms.service.example for production,
 * ccdev.service.example for QA) to that port and hands every other URL to the JDK's own handler.
 * The service map it serves points cms, push and mobileservice at https://localhost:port/ (the QA
 * map with the prefix "qa"). setReachable(false) sends the two hosts to a closed local port and
 * drops every connection to the server: no network.
 *
 * State: cars by plate (platform id, owner phone, PIN, the unit's MAC and serial, product name),
 * drivers per plate (each approved or still waiting for the owner), the phones' device keys
 * (MBkey), the SMS codes sent, SMS messages, push registrations, the EULA text and the services
 * its service map lists. Answers use the tags and result texts the app's parsers read.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

public final class Backend {

    /** product name of a car whose unit has the beacon service */
    public static final String PRODUCT_BEACON = "MB KEY SK";
    public static final String PRODUCT_PLAIN = "MB KEY";

    // Error texts of MBKaddSecodaryDriver (the app compares them with add_driver_exist/unauthorized)
    public static final String ERROR_DRIVER_EXISTS = "Driver already exists";
    public static final String ERROR_UNAUTHORIZED = "Unauthorized";

    // Result texts
    private static final String OK = "OK";
    private static final String BAD_PLATE = "Didn't find PlatformId";
    private static final String USER_NOT_FOUND = "User was not found";
    private static final String BAD_OTP = "OTP code invalid";
    private static final String BAD_CREDENTIALS = "Bad UserName-Password";
    private static final String NOT_ALLOWED = "This user cannot send command to this vehicle";
    private static final String NO_SUCH_DRIVER = "No driver for the given plate has the given phonenumber";
    private static final String WAITING = "Waiting for approval.";

    private static final String PROD_HOST = "cms.service.example";
    private static final String QA_HOST = "ccdev.service.example";
    private static final String QA_PREFIX = "qa";
    // JVM-wide (system properties), as each Robolectric sandbox loads its own copy of this class
    private static final String TARGET_PROPERTY = "standin.backend.port";
    private static final String INSTALLED_PROPERTY = "standin.backend.handler";
    private static final String FORWARDED_HOST = "X-Forwarded-Host";

    public static final class Car {
        public final String plate;
        public final int platformId;
        public final String ownerPhone;
        public String pin;
        public final String mac;
        public final int serial;
        public final String productName;
        public final List<Driver> drivers = new ArrayList<>();

        Car(String plate, int platformId, String ownerPhone, String pin, String mac, int serial, String productName) {
            this.plate = plate;
            this.platformId = platformId;
            this.ownerPhone = ownerPhone;
            this.pin = pin;
            this.mac = mac;
            this.serial = serial;
            this.productName = productName;
        }

        Driver driver(String phone) {
            for (Driver d : drivers) {
                if (d.phone.equals(phone)) return d;
            }
            return null;
        }
    }

    public static final class Driver {
        public final int id;
        public final String phone, firstName, lastName;
        /** still waiting for the owner's approval */
        public boolean waiting;

        Driver(int id, String phone, String firstName, String lastName) {
            this.id = id;
            this.phone = phone;
            this.firstName = firstName;
            this.lastName = lastName;
        }
    }

    public static final class Sms {
        public final String phone, text;

        Sms(String phone, String text) {
            this.phone = phone;
            this.text = text;
        }
    }

    private final Map<String, Car> mCars = new LinkedHashMap<>();
    private final Map<String, String> mDeviceKeys = new HashMap<>();   // device key -> phone
    private final Map<String, String> mPendingKeys = new HashMap<>();  // phone -> key until its OTP passes
    private final Map<String, String> mSmsCodes = new HashMap<>();     // phone -> last code sent
    private final List<Sms> mSmsMessages = new ArrayList<>();
    private final List<Map<String, String>> mRegistrations = new ArrayList<>();
    private final List<String> mRequests = new ArrayList<>();
    private final SecureRandom mRandom = new SecureRandom();
    private String mEula = "Terms of use of the phone key: the key opens only the cars it is registered to.";
    private int mNextDriverId = 1;
    private String[] mServices = {"cms", "push", "mobileservice"};

    private MockWebServer mServer;
    private volatile boolean mReachable;
    private SSLSocketFactory mPreviousFactory;

    /** Serves on a free localhost port and sends the service-map hosts to it. */
    public synchronized Backend start() throws IOException {
        HeldCertificate localhost = new HeldCertificate.Builder().addSubjectAlternativeName("localhost").build();
        HandshakeCertificates serverCerts = new HandshakeCertificates.Builder().heldCertificate(localhost).build();
        HandshakeCertificates clientCerts = new HandshakeCertificates.Builder()
                .addTrustedCertificate(localhost.certificate()).addPlatformTrustedCertificates().build();
        mServer = new MockWebServer();
        mServer.useHttps(serverCerts.sslSocketFactory(), false);
        mServer.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(mReachable ? SocketPolicy.KEEP_OPEN : SocketPolicy.DISCONNECT_AT_START);
            }

            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return mReachable ? answer(request) : new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
            }
        });
        mServer.start();
        mPreviousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HttpsURLConnection.setDefaultSSLSocketFactory(clientCerts.sslSocketFactory());
        Redirect.install();
        setReachable(true);
        return this;
    }

    public synchronized void stop() throws IOException {
        System.clearProperty(TARGET_PROPERTY);
        if (mPreviousFactory != null) HttpsURLConnection.setDefaultSSLSocketFactory(mPreviousFactory);
        if (mServer != null) mServer.shutdown();
        mServer = null;
    }

    /**
     * false: no network. The service-map hosts lead to a closed local port, and the server drops
     * each connection (the service map's localhost URLs) before answering. true: back to normal.
     */
    public synchronized void setReachable(boolean reachable) throws IOException {
        mReachable = reachable;
        int port;
        if (reachable) {
            port = mServer.getPort();
        } else {
            try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("localhost"))) {
                port = closed.getLocalPort();
            }
        }
        System.setProperty(TARGET_PROPERTY, Integer.toString(port));
    }

    /** A car the backend serves; productName PRODUCT_BEACON when its unit has the beacon. */
    public synchronized Car addCar(String plate, int platformId, String ownerPhone, String pin,
                                   String mac, int serial, String productName) {
        Car car = new Car(plate, platformId, ownerPhone, pin, mac, serial, productName);
        mCars.put(plate, car);
        return car;
    }

    public synchronized Car car(String plate) {
        return mCars.get(plate);
    }

    /** Adds a driver of the car, as its owner would; returns the driver id. */
    public synchronized int addDriver(String plate, String phone, String firstName, String lastName) {
        Driver d = new Driver(mNextDriverId++, phone, firstName, lastName);
        mCars.get(plate).drivers.add(d);
        return d.id;
    }

    /** The driver waits for the owner's approval (true) until the owner approves him (false). */
    public synchronized void setWaiting(String plate, String phone, boolean waiting) {
        mCars.get(plate).driver(phone).waiting = waiting;
    }

    /** The owner takes a driver off the car. */
    public synchronized void removeDriver(String plate, String phone) {
        Car car = mCars.get(plate);
        car.drivers.remove(car.driver(phone));
    }

    public synchronized List<Driver> drivers(String plate) {
        return new ArrayList<>(mCars.get(plate).drivers);
    }

    /** The phone's device key (MBkey), as an activation that passed its OTP leaves it. */
    public synchronized void addDevice(String deviceKey, String phone) {
        mDeviceKeys.put(deviceKey, phone);
    }

    /** The last activation code sent to the phone, null if none. */
    public synchronized String lastSmsCode(String phone) {
        return mSmsCodes.get(phone);
    }

    /** Messages sent through SendSMS. */
    public synchronized List<Sms> smsMessages() {
        return new ArrayList<>(mSmsMessages);
    }

    /** Push registrations (registerDevice), each with all its form fields. */
    public synchronized List<Map<String, String>> registrations() {
        return new ArrayList<>(mRegistrations);
    }

    public synchronized void setEula(String text) {
        mEula = text;
    }

    /** The services its service map lists, all three at start. */
    public synchronized void setServices(String... names) {
        mServices = names;
    }

    /**
     * Paths of the requests received, in order; a service-map request carries the host the app
     * asked ("ccdev.service.example/servicemap/v1/list").
     */
    public synchronized List<String> requests() {
        return new ArrayList<>(mRequests);
    }

    private synchronized MockResponse answer(RecordedRequest request) {
        String path = request.getRequestUrl().encodedPath();
        String host = request.getHeader(FORWARDED_HOST);
        mRequests.add(host != null ? host + path : path);
        List<String> segments = new ArrayList<>(request.getRequestUrl().pathSegments());
        if (!segments.isEmpty() && segments.get(0).equals(QA_PREFIX)) segments.remove(0);
        String service = String.join("/", segments.subList(0, Math.max(0, segments.size() - 1)));
        String method = segments.isEmpty() ? "" : segments.get(segments.size() - 1);
        String body = request.getBody().readUtf8();

        if (service.equals("servicemap/v1") && method.equals("list")) {
            return serviceMap(QA_HOST.equals(host));
        }
        Map<String, String> form = form(body);
        switch (service) {
            case "ituranmobileservice/mobileservice.asmx":
                String xml = mobileService(method, form);
                return xml == null ? notFound() : new MockResponse().setHeader("Content-Type", "text/xml; charset=utf-8")
                        .setBody("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + xml);
            case "cms":
                if (method.equals("api.php") && "getLastEula".equals(form.get("action"))) {
                    return json("{\"status\":\"ok\",\"text\":" + quote(mEula) + "}");
                }
                return json("{\"status\":\"error\",\"text\":\"unknown action\"}");
            case "ituranpush":
                if (method.equals("api.php") && "registerDevice".equals(form.get("action"))) {
                    if (filled(form.get("token")) && filled(form.get("uuid")) && filled(form.get("username"))) {
                        mRegistrations.add(form);
                        return new MockResponse().setBody("OKOK");
                    }
                    return new MockResponse().setBody("ERROR: missing token, uuid or username");
                }
                return new MockResponse().setBody("ERROR: unknown action");
            default:
                return notFound();
        }
    }

    private MockResponse serviceMap(boolean qa) {
        String base = "https://localhost:" + mServer.getPort() + "/";
        String prefix = qa ? QA_PREFIX : "";
        StringBuilder sb = new StringBuilder("{\"services\":[");
        for (String name : mServices) {
            if (sb.charAt(sb.length() - 1) == '}') sb.append(',');
            sb.append("{\"name\":\"").append(name).append("\",\"base_url\":\"").append(base)
                    .append("\",\"prefix\":\"").append(prefix).append("\"}");
        }
        return json(sb.append("]}").toString());
    }

    /** The answer of a mobile service method, null for a method it doesn't have. */
    private String mobileService(String method, Map<String, String> form) {
        Car car = mCars.get(form.get("Plate"));
        String phone = form.get("PhoneNumber");
        switch (method) {
            case "MBKcheckIfRegistered": {
                if (car == null) return el("MBKregistrationStatus", tag("ReturnError", BAD_PLATE));
                Driver driver = phone == null ? null : car.driver(phone);
                if (driver != null && driver.waiting) return el("MBKregistrationStatus", tag("ReturnError", WAITING));
                int status = phone == null ? 0 : phone.equals(car.ownerPhone) ? 1 : car.driver(phone) != null ? 2 : 0;
                return el("MBKregistrationStatus", tag("ReturnError", OK) + tag("RegistryStatus", status)
                        + tag("PlatformId", car.platformId));
            }
            case "MBKactivation": {
                if (car == null) return el("MBKactivationResult", tag("ReturnError", BAD_PLATE));
                if (!isOwnerOrDriver(car, phone)) return el("MBKactivationResult", tag("ReturnError", USER_NOT_FOUND));
                String code = String.format(Locale.US, "%05d", mRandom.nextInt(100000));
                mSmsCodes.put(phone, code);
                mPendingKeys.put(phone, form.get("Key"));
                return el("MBKactivationResult", tag("ReturnError", OK) + tag("PlatformId", car.platformId));
            }
            case "MBKSerializationRequest": {
                if (car == null) return el("MBKserialization", tag("ReturnError", BAD_PLATE));
                if (!isOwnerOrDriver(car, phone)) return el("MBKserialization", tag("ReturnError", USER_NOT_FOUND));
                String code = mSmsCodes.get(phone);
                if (code == null || !code.equals(form.get("OTPcode"))) {
                    return el("MBKserialization", tag("ReturnError", BAD_OTP));
                }
                String key = mPendingKeys.remove(phone);
                if (key != null) mDeviceKeys.put(key, phone);
                return el("MBKserialization", tag("ReturnError", OK) + tag("StarlinkMac", car.mac)
                        + tag("StarlinkSerial", car.serial));
            }
            case "GetUserPlatforms": {
                Car byId = carByPlatformId(form.get("UserName"));
                if (byId == null || !byId.pin.equals(form.get("Password"))) {
                    return el("UserPlatforms", tag("ReturnCode", BAD_CREDENTIALS));
                }
                return el("UserPlatforms", tag("ReturnCode", OK) + el("VehList", el("Veh",
                        tag("PlatformId", byId.platformId) + tag("Plate", byId.plate) + tag("Label", byId.plate)
                                + tag("ProductName", byId.productName))));
            }
            case "MBKgetApprovedDrivers": {
                if (car == null) return el("MBKdrivers", tag("ReturnError", BAD_PLATE));
                if (!isOwnerKey(car, form.get("MBkey"))) return el("MBKdrivers", tag("ReturnError", NOT_ALLOWED));
                StringBuilder drivers = new StringBuilder();
                for (Driver d : car.drivers) {
                    drivers.append(el("MBKdriverDetails", tag("DriverId", d.id) + tag("PhoneNumber", d.phone)
                            + tag("FirstName", d.firstName) + tag("LastName", d.lastName)));
                }
                return el("MBKdrivers", tag("ReturnError", OK) + el("Drivers", drivers.toString()));
            }
            case "MBKdeleteDriver": {
                if (car == null) return el("MBKdeleteDriverResult", tag("ReturnError", BAD_PLATE));
                if (!isOwnerKey(car, form.get("MBkey"))) return el("MBKdeleteDriverResult", tag("ReturnError", NOT_ALLOWED));
                for (Driver d : car.drivers) {
                    if (Integer.toString(d.id).equals(form.get("DriverId"))) {
                        car.drivers.remove(d);
                        return el("MBKdeleteDriverResult", tag("ReturnError", OK));
                    }
                }
                return el("MBKdeleteDriverResult", tag("ReturnError", NO_SUCH_DRIVER));
            }
            case "MBKaddSecodaryDriver": {
                if (car == null) return el("MBKaddDriverResult", tag("ReturnError", BAD_PLATE));
                if (!isOwnerKey(car, form.get("MBkey"))) return el("MBKaddDriverResult", tag("ReturnError", ERROR_UNAUTHORIZED));
                String driverPhone = form.get("DriverPhoneNumber");
                if (car.driver(driverPhone) != null || car.ownerPhone.equals(driverPhone)) {
                    return el("MBKaddDriverResult", tag("ReturnError", ERROR_DRIVER_EXISTS));
                }
                int id = addDriver(car.plate, driverPhone, form.get("FirstName"), form.get("LastName"));
                return el("MBKaddDriverResult", tag("DriverId", id) + tag("ReturnError", "ok"));
            }
            case "SendSMS":
                mSmsMessages.add(new Sms(form.get("Tel"), form.get("Text")));
                return el("SendSMSResult", tag("ReturnCode", OK));
            case "MBKUpdateKeyboardPassword": {
                Car byId = carByPlatformId(form.get("UserName"));
                if (byId == null || !byId.plate.equals(form.get("Plate")) || !byId.pin.equals(form.get("Password"))) {
                    return el("MBKupdateKeyboardPasswordResult", tag("ReturnError", BAD_CREDENTIALS));
                }
                byId.pin = form.get("KeyboardPassword");
                return el("MBKupdateKeyboardPasswordResult", tag("ReturnError", OK));
            }
            default:
                return null;
        }
    }

    private static boolean isOwnerOrDriver(Car car, String phone) {
        return phone != null && (phone.equals(car.ownerPhone) || car.driver(phone) != null);
    }

    private boolean isOwnerKey(Car car, String key) {
        return key != null && car.ownerPhone.equals(mDeviceKeys.get(key));
    }

    private Car carByPlatformId(String id) {
        for (Car car : mCars.values()) {
            if (Integer.toString(car.platformId).equals(id)) return car;
        }
        return null;
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static boolean filled(String s) {
        return s != null && !s.isEmpty();
    }

    /** an element holding a text value */
    private static String tag(String name, Object value) {
        return "<" + name + ">" + value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                + "</" + name + ">";
    }

    /** an element holding other elements, each on its own line as the service's serializer writes them */
    private static String el(String name, String xml) {
        return "<" + name + ">\n" + xml + "\n</" + name + ">";
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static MockResponse json(String json) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(json);
    }

    private static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("not found");
    }

    /**
     * The JVM's "https" handler once installed: the two service-map hosts go to the port in
     * TARGET_PROPERTY (when set), every other URL to the JDK's handler.
     */
    private static final class Redirect extends URLStreamHandler {
        private static final List<String> HOSTS = Arrays.asList(PROD_HOST, QA_HOST);
        private final URL mJdkHttps; // made before the factory is set, so it keeps the JDK's handler

        private Redirect(URL jdkHttps) {
            mJdkHttps = jdkHttps;
        }

        static synchronized void install() throws IOException {
            if (System.getProperty(INSTALLED_PROPERTY) != null) return;
            Redirect redirect = new Redirect(new URL("https://localhost/"));
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? redirect : null);
            System.setProperty(INSTALLED_PROPERTY, "installed");
        }

        @Override
        protected URLConnection openConnection(URL u) throws IOException {
            String port = System.getProperty(TARGET_PROPERTY);
            if (port != null && HOSTS.contains(u.getHost().toLowerCase(Locale.ROOT))) {
                URLConnection c = new URL(mJdkHttps, "https://localhost:" + port + u.getFile()).openConnection();
                c.setRequestProperty(FORWARDED_HOST, u.getHost());
                return c;
            }
            return new URL(mJdkHttps, u.toExternalForm()).openConnection();
        }

        @Override
        protected int getDefaultPort() {
            return 443;
        }
    }
}
