// Stand-in for the app's ASP.NET recharge backend, which can't be had here: a small HTTP server on
// 127.0.0.1 (the JDK's com.sun.net.httpserver) answering the app's *.aspx GET calls in the XML its
// screens parse. Its data is stubs/data/backend.xml; its state (balances, transactions, users,
// OTP-verified device tokens, beneficiaries) lives in memory until reset().
package stub.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Function;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

public class BackendServer {

    private static final String BAD_LOGIN = "Invalid username or password";
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss");
    private static final String[] TXN_FIELDS = {"Logo", "Service", "Id", "Operator", "Number", "Cost", "Amount",
            "ClosingBal", "Status", "CommAmt", "User", "Date", "OperatorRef", "Dispute", "API"};

    private static BackendServer instance;

    private final String baseUrl;
    private final List<String> requests = new ArrayList<>();
    private final List<String> uris = new ArrayList<>();

    // Data of backend.xml (element name -> rows of attributes) and the state built from it.
    private Map<String, List<Map<String, String>>> tables;
    private Map<String, String> settings;
    private Map<String, Map<String, String>> users;
    private List<Map<String, String>> transactions;
    private Map<String, Set<String>> verifiedTokens;
    private Map<String, Map<String, String>> pendingBenes;
    private List<Map<String, String>> beneficiaries;
    private int beneSeq;

    // Calls anyone may make, and calls that need UserName and Password.
    private final Map<String, Function<Map<String, String>, String>> publicCalls = Map.of(
            "getoperator.aspx", this::operators,
            "getollfree.aspx", this::tollFree,
            "forgotpassword.aspx", this::forgotPassword,
            "register.aspx", this::register);
    private final Map<String, BiFunction<Map<String, String>, Map<String, String>, String>> userCalls = Map.ofEntries(
            Map.entry("login.aspx", this::login),
            Map.entry("otpverify.aspx", this::otpVerify),
            Map.entry("forgotpin.aspx", (u, q) -> success("PIN sent to your registered mobile")),
            Map.entry("editprofile.aspx", this::editProfile),
            Map.entry("changepassword.aspx", this::changePassword),
            Map.entry("changepin.aspx", this::changePin),
            Map.entry("billinfo.aspx", this::billInfo),
            Map.entry("billparameters.aspx", this::billParameters),
            Map.entry("getcity.aspx", (u, q) -> dataSet(recharges(table("city"), "Id", "Subdivision", "Code"))),
            Map.entry("mobrecharge.aspx", this::recharge),
            Map.entry("getsearchno.aspx", this::search),
            Map.entry("getcomplaintypes2.aspx", (u, q) -> dataSet(recharges(table("complainttype"), "Name"))),
            Map.entry("getcomplains.aspx", this::complaints),
            Map.entry("getdmtslabdetails.aspx", this::slabs),
            Map.entry("getusertype.aspx", this::userTypes),
            Map.entry("getpackage.aspx", this::packages),
            Map.entry("getapi.aspx", this::apis),
            Map.entry("setcomm.aspx", this::commission),
            Map.entry("getifsc.aspx", (u, q) -> dataSet(recharges(table("bank"), "Id", "Bank", "Code"))),
            Map.entry("beneverify.aspx", this::verifyBene),
            Map.entry("addbene.aspx", this::addBene),
            Map.entry("getsender2.aspx", this::confirmBene),
            Map.entry("getsender.aspx", this::sender));

    private BackendServer(String baseUrl) throws IOException {
        this.baseUrl = baseUrl;
        reset();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", URI.create(baseUrl).getPort()), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    /** Starts the server once per JVM, on the port of the URL the Firestore stand-in holds. */
    public static synchronized BackendServer start() {
        if (instance == null) {
            Properties props = new Properties();
            try (InputStream in = open("firestore.properties")) {
                props.load(in);
                String url = props.getProperty("Users/Url/allmagicmobilecomUrl");
                instance = new BackendServer(url.endsWith("/") ? url : url + "/");
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return instance;
    }

    public static void main(String[] args) {
        System.out.println("Backend stand-in serving " + start().baseUrl);
    }

    /** Reloads backend.xml: fresh data and state. */
    public synchronized void reset() {
        tables = new HashMap<>();
        try (InputStream in = open("backend.xml")) {
            NodeList all = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getDocumentElement().getElementsByTagName("*");
            for (int i = 0; i < all.getLength(); i++) {
                Element e = (Element) all.item(i);
                Map<String, String> row = new LinkedHashMap<>();
                NamedNodeMap attrs = e.getAttributes();
                for (int j = 0; j < attrs.getLength(); j++) {
                    row.put(attrs.item(j).getNodeName(), attrs.item(j).getNodeValue());
                }
                tables.computeIfAbsent(e.getTagName(), k -> new ArrayList<>()).add(row);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read backend.xml", e);
        }
        settings = table("settings").get(0);
        users = new LinkedHashMap<>();
        for (Map<String, String> u : table("user")) {
            users.put(u.get("UserName"), u);
        }
        transactions = table("transaction");
        for (Map<String, String> t : transactions) {
            Map<String, String> op = find("operator", "OperatorCode", t.get("OperatorCode"));
            t.put("Operator", op == null ? "" : op.get("Name"));
            for (String f : new String[]{"Dispute", "DisputeType", "DisputeDate", "SolvedDate"}) {
                t.putIfAbsent(f, "");
            }
        }
        verifiedTokens = new HashMap<>();
        pendingBenes = new HashMap<>();
        beneficiaries = new ArrayList<>();
        beneSeq = 0;
        requests.clear();
        uris.clear();
    }

    /** A copy of the stored fields of that user (UserName, Password, PIN, PINStatus, Balance, ...), or null. */
    public synchronized Map<String, String> user(String userName) {
        Map<String, String> u = users.get(userName);
        return u == null ? null : new LinkedHashMap<>(u);
    }

    /** The recorded transactions, oldest first (Id, User, RechargeType, OperatorCode, Operator, Number, Amount, Status, Date, ...). */
    public synchronized List<Map<String, String>> transactions() {
        return copy(transactions);
    }

    /** The beneficiaries added (after their OTP) since the last reset. */
    public synchronized List<Map<String, String>> beneficiaries() {
        return copy(beneficiaries);
    }

    /** The URI (path and raw URL query) of every request received since the last reset, in order. */
    public synchronized List<String> uris() {
        return new ArrayList<>(uris);
    }

    /** Path and decoded parameters (URL query, then form body) of every request received since the last reset, in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!form.isEmpty()) {
            rawQuery = rawQuery == null ? form : rawQuery + "&" + form;
        }
        String name = path.substring(path.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        int code = 200;
        String type = "text/xml; charset=utf-8";
        byte[] body;
        synchronized (this) {
            uris.add(exchange.getRequestURI().toString());
            requests.add(path + (rawQuery == null ? "" : "?" + decode(rawQuery)));
            if (path.startsWith("/logo/") && name.endsWith(".png")) {
                type = "image/png";
                body = png(name.substring(0, name.length() - 4));
            } else {
                String reply;
                try {
                    reply = answer(name, parseQuery(rawQuery));
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    reply = null;
                    code = 500;
                }
                if (reply == null) {
                    code = code == 200 ? 404 : code;
                    type = "text/plain; charset=utf-8";
                    reply = code == 404 ? "Not found" : "Server error";
                } else {
                    reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + reply;
                }
                body = reply.getBytes(StandardCharsets.UTF_8);
            }
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String answer(String name, Map<String, String> q) {
        if (publicCalls.containsKey(name)) {
            return publicCalls.get(name).apply(q);
        }
        if (!userCalls.containsKey(name)) {
            return null;
        }
        Map<String, String> u = users.get(q.get("UserName"));
        if (u == null || !u.get("Password").equals(q.get("Password"))) {
            return name.equals("billinfo.aspx") ? billReply("Failure", BAD_LOGIN, "", "", "") : failure(BAD_LOGIN);
        }
        return userCalls.get(name).apply(u, q);
    }

    private static Map<String, String> parseQuery(String raw) {
        Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw != null) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                if (eq < 0) {
                    q.put(decode(part), "");
                } else {
                    q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
                }
            }
        }
        return q;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---- Account calls ----

    private String login(Map<String, String> u, Map<String, String> q) {
        String token = param(q, "token");
        if (!u.getOrDefault("OTP", "").isEmpty()) {
            Set<String> verified = verifiedTokens.getOrDefault(u.get("UserName"), Set.of());
            if (token.isEmpty() ? verified.isEmpty() : !verified.contains(token)) {
                return failure("OTP verification required");
            }
        }
        if (param(q, "update").equalsIgnoreCase("true") && !token.isEmpty()) {
            u.put("Token", token);
        }
        String user = u.get("UserName");
        Map<String, String> reply = new LinkedHashMap<>();
        reply.put("status", "Success");
        reply.put("message", "Login successful");
        reply.put("balance", u.get("Balance"));
        reply.put("balance2", u.get("Balance2"));
        reply.put("usertype", u.get("Usertype"));
        reply.put("email", u.get("Email"));
        reply.put("name", u.get("Name"));
        reply.put("f", total(user, "Failure"));
        reply.put("s", total(user, "Success"));
        reply.put("p", total(user, "Pending"));
        reply.put("r", total(user, "Refund"));
        for (String key : new String[]{"color", "news", "MinRet", "MaxRet", "MinDist", "MaxDist", "MinSd", "MaxSd",
                "MinAPIUser", "MaxAPIUser", "MinUser", "MaxUser",
                "EnableGateway", "EnableGateway2", "EnableGateway3", "EnableGateway4"}) {
            reply.put(key, settings.get(key));
        }
        reply.put("PINStatus", u.get("PINStatus"));
        reply.put("mobile", settings.get("mobile"));
        reply.put("whatsapp", settings.get("whatsapp"));
        String image = u.getOrDefault("ProfileImage", "");
        reply.put("ProfileImage", image.isEmpty() ? "" : baseUrl + "logo/" + image);
        return data(reply);
    }

    private String otpVerify(Map<String, String> u, Map<String, String> q) {
        String otp = u.getOrDefault("OTP", "");
        if (otp.isEmpty() || !otp.equals(param(q, "OTP"))) {
            return failure("Invalid OTP");
        }
        if (param(q, "token").isEmpty()) {
            return failure("Device token missing");
        }
        verifiedTokens.computeIfAbsent(u.get("UserName"), k -> new HashSet<>()).add(param(q, "token"));
        return success("OTP verified");
    }

    private String forgotPassword(Map<String, String> q) {
        return users.containsKey(param(q, "UserName"))
                ? success("Password sent to your registered mobile") : failure("User not found");
    }

    private String register(Map<String, String> q) {
        String name = param(q, "name");
        String mobile = param(q, "mobile");
        if (name.isEmpty()) {
            return failure("Please enter name");
        }
        if (!mobile.matches("\\d{10}")) {
            return failure("Please enter a valid 10 digit mobile number");
        }
        if (users.containsKey(mobile)) {
            return failure("Mobile number already registered");
        }
        Map<String, String> u = new LinkedHashMap<>();
        u.put("UserName", mobile);
        u.put("Password", settings.get("defaultPassword"));
        u.put("PIN", settings.get("defaultPIN"));
        u.put("PINStatus", "on");
        u.put("Usertype", "Retailer");
        u.put("Name", name);
        u.put("Email", param(q, "email"));
        u.put("Balance", "0.00");
        u.put("Balance2", "0.00");
        u.put("ProfileImage", "");
        users.put(mobile, u);
        return success("Registration successful. Your password is " + u.get("Password") + " and PIN is " + u.get("PIN"));
    }

    private String editProfile(Map<String, String> u, Map<String, String> q) {
        if (param(q, "name").isEmpty()) {
            return failure("Please enter name");
        }
        u.put("Name", param(q, "name"));
        u.put("Email", param(q, "email"));
        return success("Profile updated");
    }

    private String changePassword(Map<String, String> u, Map<String, String> q) {
        if (param(q, "newpassword").isEmpty()) {
            return failure("Please enter new password");
        }
        u.put("Password", param(q, "newpassword"));
        return success("Password changed");
    }

    private String changePin(Map<String, String> u, Map<String, String> q) {
        if (!u.get("PIN").equals(param(q, "oldpin"))) {
            return failure("Invalid old PIN");
        }
        if (!param(q, "newpin").matches("\\d{4}")) {
            return failure("PIN must be 4 digits");
        }
        u.put("PIN", param(q, "newpin"));
        return success("PIN changed");
    }

    // ---- Operators and bills ----

    private String operators(Map<String, String> q) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> op : table("operator")) {
            if (op.get("Type").equalsIgnoreCase(param(q, "rechargetype"))) {
                rows.add(with(op, "Logo", logo(op.get("OperatorCode"))));
            }
        }
        return dataSet(recharges(rows, "Name", "Logo", "OperatorCode"));
    }

    private String tollFree(Map<String, String> q) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : table("tollfree")) {
            if (t.get("Type").equalsIgnoreCase(param(q, "type"))) {
                rows.add(with(t, "Logo", logo(t.get("Logo"))));
            }
        }
        return dataSet(recharges(rows, "Id", "Name", "Logo", "Number"));
    }

    private String billInfo(Map<String, String> u, Map<String, String> q) {
        for (Map<String, String> b : table("bill")) {
            if (!b.get("OperatorCode").equalsIgnoreCase(param(q, "operatorcode")) || !b.get("Number").equals(param(q, "number"))) {
                continue;
            }
            for (String field : new String[]{"Field1", "Field2"}) {
                String want = b.getOrDefault(field, "");
                if (!want.isEmpty() && !want.equalsIgnoreCase(param(q, field))) {
                    return billReply("Failure", "Bill details do not match", "", "", "");
                }
            }
            String details = "{\"data\":[" + label("Customer Name", b.get("Name")) + "," + label("Bill Number", b.get("Number"))
                    + "," + label("Bill Date", b.get("BillDate")) + "," + label("Due Date", b.get("DueDate"))
                    + "," + label("Bill Amount", b.get("Amount")) + "]}";
            String desc = "Bill of " + b.get("Name") + " for Rs " + b.get("Amount") + ", due " + b.get("DueDate");
            return billReply("Success", details, b.get("AutoAmount"), b.get("Amount"), desc);
        }
        return billReply("Failure", "No bill found for this number", "", "", "");
    }

    private static String billReply(String status, String message, String autoamount, String amount, String desc) {
        return data("status", status, "message", message, "autoamount", autoamount, "amount", amount, "desc", desc);
    }

    private String billParameters(Map<String, String> u, Map<String, String> q) {
        switch (param(q, "type").toLowerCase(Locale.ROOT)) {
            case "subdivision":
                return dataSet(recharges(table("subdivision"), "Id", "Name"));
            case "billingunit":
            case "gasagency":
                return dataSet(recharges(table(param(q, "type").toLowerCase(Locale.ROOT)), "Id", "Name", "Value"));
            default:
                return failure("Unknown parameter type");
        }
    }

    // ---- Recharges, search and complaints ----

    private String recharge(Map<String, String> u, Map<String, String> q) {
        Map<String, String> op = find("operator", "OperatorCode", param(q, "operatorcode"));
        if (op == null) {
            return failure("Invalid operator");
        }
        String number = param(q, "number");
        if (number.isEmpty()) {
            return failure("Please enter number");
        }
        BigDecimal amount = money(param(q, "amount"));
        if (amount == null || amount.signum() <= 0) {
            return failure("Invalid amount");
        }
        boolean pinOn = "on".equalsIgnoreCase(u.get("PINStatus")) || "on".equalsIgnoreCase(param(q, "pinsecurity"));
        if (pinOn && !u.get("PIN").equals(param(q, "PIN"))) {
            return failure("Invalid PIN");
        }
        BigDecimal balance = money(u.get("Balance"));
        if (amount.compareTo(balance) > 0) {
            return failure("Insufficient balance");
        }
        String closing = balance.subtract(amount).toPlainString();
        u.put("Balance", closing);
        int id = 1000;
        for (Map<String, String> t : transactions) {
            id = Math.max(id, Integer.parseInt(t.get("Id")));
        }
        String type = param(q, "rechargeType");
        Map<String, String> t = new LinkedHashMap<>();
        t.put("Id", String.valueOf(id + 1));
        t.put("User", u.get("UserName"));
        t.put("RechargeType", type.isEmpty() ? op.get("Type") : type);
        t.put("OperatorCode", op.get("OperatorCode"));
        t.put("Operator", op.get("Name"));
        t.put("Number", number);
        t.put("Amount", amount.toPlainString());
        t.put("Cost", amount.toPlainString());
        t.put("CommAmt", "0.00");
        t.put("ClosingBal", closing);
        t.put("Status", "Success");
        t.put("Date", LocalDateTime.now().format(TIME));
        t.put("OperatorRef", "OPR" + (id + 1));
        t.put("API", settings.get("API"));
        t.put("Dispute", "");
        t.put("DisputeType", "");
        t.put("DisputeDate", "");
        t.put("SolvedDate", "");
        transactions.add(t);
        return success("Recharge successful, Txn Id " + (id + 1), "balance", closing);
    }

    private String search(Map<String, String> u, Map<String, String> q) {
        String no = param(q, "searchno");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> t : transactions) {
            if (visible(u, t) && (no.isEmpty() || t.get("Id").equals(no) || t.get("Number").equals(no))) {
                rows.add(0, txnRow(t));
            }
        }
        return dataSet(recharges(rows, TXN_FIELDS));
    }

    private String complaints(Map<String, String> u, Map<String, String> q) {
        LocalDate from = day(param(q, "from"));
        LocalDate to = day(param(q, "to"));
        if (from == null || to == null) {
            return failure("Invalid date");
        }
        String status = param(q, "status");
        boolean anyStatus = status.isEmpty() || status.equalsIgnoreCase("All") || status.equalsIgnoreCase("null");
        String no = param(q, "searchno");
        boolean anyNo = no.isEmpty() || no.equalsIgnoreCase("null");
        List<Map<String, String>> rows = new ArrayList<>();
        BigDecimal solved = BigDecimal.ZERO.setScale(2);
        BigDecimal pending = BigDecimal.ZERO.setScale(2);
        int solvedCount = 0;
        int pendingCount = 0;
        for (Map<String, String> t : transactions) {
            LocalDate date = day(t.get("DisputeDate"));
            if (date == null || !visible(u, t) || date.isBefore(from) || date.isAfter(to)
                    || !(anyStatus || status.equalsIgnoreCase(t.get("Dispute")))
                    || !(anyNo || t.get("Id").equals(no) || t.get("Number").equals(no))) {
                continue;
            }
            rows.add(0, txnRow(t));
            if (t.get("Dispute").equalsIgnoreCase("Solved")) {
                solved = solved.add(money(t.get("Amount")));
                solvedCount++;
            } else if (t.get("Dispute").equalsIgnoreCase("Pending")) {
                pending = pending.add(money(t.get("Amount")));
                pendingCount++;
            }
        }
        String[] fields = new String[TXN_FIELDS.length + 3];
        System.arraycopy(TXN_FIELDS, 0, fields, 0, TXN_FIELDS.length);
        fields[TXN_FIELDS.length] = "DisputeType";
        fields[TXN_FIELDS.length + 1] = "DisputeDate";
        fields[TXN_FIELDS.length + 2] = "SolvedDate";
        return dataSet(data("success", solved.toPlainString(), "successcount", String.valueOf(solvedCount),
                "pending", pending.toPlainString(), "pendingcount", String.valueOf(pendingCount))
                + recharges(rows, fields));
    }

    private static boolean visible(Map<String, String> u, Map<String, String> t) {
        return isAdmin(u) || t.get("User").equals(u.get("UserName"));
    }

    private Map<String, String> txnRow(Map<String, String> t) {
        return with(t, "Logo", logo(t.get("OperatorCode")), "Service", t.get("RechargeType"));
    }

    // ---- DMT ----

    private String slabs(Map<String, String> u, Map<String, String> q) {
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> s : table("slab")) {
            rows.add(with(s, "charge1", settings.get("verifyCharge")));
        }
        return dataSet(recharges(rows, "Amount", "Amount2", "Charge", "Chargetype", "charge1"));
    }

    private String sender(Map<String, String> u, Map<String, String> q) {
        Map<String, String> s = find("sender", "Mobile", param(q, "mobile"));
        return s == null ? failure("Sender not found") : success("Sender found: " + s.get("Name"), "id", s.get("Id"));
    }

    private String verifyBene(Map<String, String> u, Map<String, String> q) {
        if (find("sender", "Mobile", param(q, "mobile")) == null) {
            return failure("Sender not found");
        }
        if (find("bank", "Code", param(q, "ifsc")) == null) {
            return failure("Invalid IFSC code");
        }
        for (Map<String, String> a : table("account")) {
            if (a.get("Number").equals(param(q, "accountno")) && a.get("Ifsc").equalsIgnoreCase(param(q, "ifsc"))) {
                return success("Account verified", "benename", a.get("Name"));
            }
        }
        return failure("Account not found");
    }

    private String addBene(Map<String, String> u, Map<String, String> q) {
        Map<String, String> s = find("sender", "Id", param(q, "senderid"));
        if (s == null || !s.get("Mobile").equals(param(q, "mobile"))) {
            return failure("Sender not found");
        }
        Map<String, String> bank = find("bank", "Id", param(q, "BankId"));
        if (bank == null || !bank.get("Code").equalsIgnoreCase(param(q, "beneifsc"))) {
            return failure("Invalid bank or IFSC code");
        }
        if (!param(q, "accountno").matches("\\d{6,20}")) {
            return failure("Invalid account number");
        }
        if (param(q, "benename").isEmpty()) {
            return failure("Please enter name");
        }
        String id = "BN" + (++beneSeq);
        Map<String, String> b = new LinkedHashMap<>();
        b.put("Id", id);
        b.put("SenderId", s.get("Id"));
        b.put("Name", param(q, "benename"));
        b.put("Mobile", param(q, "benemobile"));
        b.put("Bank", bank.get("Bank"));
        b.put("Ifsc", bank.get("Code"));
        b.put("AccountNo", param(q, "accountno"));
        b.put("User", u.get("UserName"));
        pendingBenes.put(id, b);
        return success("OTP sent", "id", id);
    }

    private String confirmBene(Map<String, String> u, Map<String, String> q) {
        Map<String, String> b = pendingBenes.get(param(q, "senderid"));
        if (b == null) {
            return failure("No beneficiary waiting for this OTP");
        }
        if (!find("sender", "Id", b.get("SenderId")).get("OTP").equals(param(q, "OTP"))) {
            return failure("Invalid OTP");
        }
        pendingBenes.remove(b.get("Id"));
        beneficiaries.add(b);
        return success("Beneficiary added", "id", b.get("Id"));
    }

    // ---- User types, packages and commissions ----

    private String userTypes(Map<String, String> u, Map<String, String> q) {
        StringBuilder json = new StringBuilder("{\"usertypes\":[");
        for (Map<String, String> t : table("usertype")) {
            if (manages(u, t.get("Type"))) {
                json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"Type\":").append(json(t.get("Type"))).append('}');
            }
        }
        return success(json.append("]}").toString());
    }

    // The APIs a commission row routes to (its api1..api5 hold their ids)
    private String apis(Map<String, String> u, Map<String, String> q) {
        StringBuilder json = new StringBuilder("{\"usertypes\":[");
        for (Map<String, String> a : table("api")) {
            json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append("{\"API\":").append(json(a.get("API")))
                    .append(",\"Id\":").append(json(a.get("Id"))).append('}');
        }
        return success(json.append("]}").toString());
    }

    private String packages(Map<String, String> u, Map<String, String> q) {
        if (!manages(u, param(q, "Usertype"))) {
            return failure("Not allowed");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> p : table("package")) {
            if (p.get("Usertype").equalsIgnoreCase(param(q, "Usertype"))) {
                rows.add(p);
            }
        }
        return dataSet(recharges(rows, "Id", "Service"));
    }

    private String commission(Map<String, String> u, Map<String, String> q) {
        String command = param(q, "commandtype").toLowerCase(Locale.ROOT);
        Map<String, String> pkg = find("package", "Id", param(q, "packageid"));
        if (pkg == null) {
            return failure("Package not found");
        }
        if (command.endsWith("admin") ? !isAdmin(u) : !manages(u, pkg.get("Usertype"))) {
            return failure("Not allowed");
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> c : table("comm")) {
            if (c.get("Package").equals(pkg.get("Id"))) {
                Map<String, String> op = find("operator", "OperatorCode", c.get("OperatorCode"));
                rows.add(with(c, "Operator1", op.get("Name"), "ServiceName", op.get("Type"),
                        "yourprofit", money(c.get("Margin")).subtract(money(c.get("setper"))).toPlainString()));
            }
        }
        switch (command) {
            case "get":
                return dataSet(recharges(rows, "Id", "Operator1", "ServiceName", "setper", "Chargetype", "yourprofit"));
            case "getadmin":
                return dataSet(recharges(rows, "Id", "Operator1", "ServiceName", "setper", "Chargetype",
                        "api1", "api2", "api3", "api4", "api5"));
            case "set":
            case "setadmin":
                Map<String, String> row = null;
                for (Map<String, String> c : table("comm")) {
                    if (c.get("Package").equals(pkg.get("Id")) && c.get("Id").equals(param(q, "id"))) {
                        row = c;
                    }
                }
                if (row == null) {
                    return failure("Commission row not found");
                }
                BigDecimal value = money(param(q, "setper"));
                if (value == null || value.signum() < 0) {
                    return failure("Invalid commission");
                }
                String chargeType = param(q, "chargetype");
                if (!chargeType.equals("Percentage") && !chargeType.equals("Rs")) {
                    return failure("Please select charge type");
                }
                row.put("setper", value.toPlainString());
                row.put("Chargetype", chargeType);
                if (command.equals("setadmin")) {
                    for (String api : new String[]{"api1", "api2", "api3", "api4", "api5"}) {
                        if (q.containsKey(api)) {
                            row.put(api, param(q, api));
                        }
                    }
                }
                return success("Commission updated");
            default:
                return failure("Invalid command");
        }
    }

    private boolean manages(Map<String, String> u, String userType) {
        return level(userType) > level(u.get("Usertype"));
    }

    private int level(String userType) {
        Map<String, String> t = find("usertype", "Type", userType);
        return t == null ? -1 : Integer.parseInt(t.get("Level"));
    }

    private static boolean isAdmin(Map<String, String> u) {
        return "Administrator".equals(u.get("Usertype"));
    }

    // ---- Helpers ----

    private static InputStream open(String name) throws IOException {
        InputStream in = BackendServer.class.getResourceAsStream("/" + name);
        return in != null ? in : new FileInputStream("stubs/data/" + name);
    }

    private List<Map<String, String>> table(String name) {
        return tables.getOrDefault(name, Collections.emptyList());
    }

    private Map<String, String> find(String table, String field, String value) {
        for (Map<String, String> row : table(table)) {
            if (row.getOrDefault(field, "").equalsIgnoreCase(value)) {
                return row;
            }
        }
        return null;
    }

    private String total(String user, String status) {
        BigDecimal sum = BigDecimal.ZERO.setScale(2);
        for (Map<String, String> t : transactions) {
            if (t.get("User").equals(user) && t.get("Status").equalsIgnoreCase(status)) {
                sum = sum.add(money(t.get("Amount")));
            }
        }
        return sum.toPlainString();
    }

    private String logo(String code) {
        return baseUrl + "logo/" + code + ".png";
    }

    // Each logo and profile image: a 96x96 square of one colour. Operators take hues a golden angle apart
    // in backend.xml's order, so the tiles of one list tell apart; other names take their hash's.
    private byte[] png(String name) {
        int n = table("operator").indexOf(find("operator", "OperatorCode", name));
        if (n < 0) {
            n = name.hashCode() & 0xff;
        }
        int[] pixels = new int[96 * 96];
        Arrays.fill(pixels, Color.HSBtoRGB(n * 0.618034f, 0.6f, 0.85f));
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, 96, 96, pixels, 0, 96);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static String param(Map<String, String> q, String name) {
        return q.getOrDefault(name, "").trim();
    }

    private static BigDecimal money(String s) {
        try {
            return new BigDecimal(s.trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static LocalDate day(String s) {
        try {
            return LocalDate.parse(s, DAY);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Map<String, String> with(Map<String, String> row, String... keyValues) {
        Map<String, String> copy = new LinkedHashMap<>(row);
        for (int i = 0; i < keyValues.length; i += 2) {
            copy.put(keyValues[i], keyValues[i + 1]);
        }
        return copy;
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> rows) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> row : rows) {
            out.add(new LinkedHashMap<>(row));
        }
        return out;
    }

    private static String success(String message, String... more) {
        String[] kv = new String[more.length + 4];
        kv[0] = "status";
        kv[1] = "Success";
        kv[2] = "message";
        kv[3] = message;
        System.arraycopy(more, 0, kv, 4, more.length);
        return data(kv);
    }

    private static String failure(String message) {
        return data("status", "Failure", "message", message);
    }

    private static String data(String... keyValues) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            fields.put(keyValues[i], keyValues[i + 1]);
        }
        return data(fields);
    }

    private static String data(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder("<data>");
        fields.forEach((k, v) -> element(sb, k, v));
        return sb.append("</data>").toString();
    }

    /** One Recharge element per row, with the given fields. */
    private static String recharges(List<Map<String, String>> rows, String... fields) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, String> row : rows) {
            sb.append("<Recharge>");
            for (String f : fields) {
                element(sb, f, row.getOrDefault(f, ""));
            }
            sb.append("</Recharge>");
        }
        return sb.toString();
    }

    private static String dataSet(String content) {
        return "<NewDataSet>" + content + "</NewDataSet>";
    }

    private static void element(StringBuilder sb, String name, String value) {
        sb.append('<').append(name).append('>');
        for (char c : (value == null ? "" : value).toCharArray()) {
            switch (c) {
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '&': sb.append("&amp;"); break;
                default: sb.append(c);
            }
        }
        sb.append("</").append(name).append('>');
    }

    private static String label(String label, String value) {
        return "{\"label\":" + json(label) + ",\"value\":" + json(value) + "}";
    }

    private static String json(String s) {
        return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }
}
