/*
 * Requests go from handle through segments to route, which picks one method per call from the HTTP
 * method, the first path segment and the segment count. Every call runs under the server's lock,
 * so the shared customer, device, application and payment state changes one request at a time. A
 * payment is added to its loans as soon as POST payments accepts it, before any pay page is
 * opened, so later balance and due figures already count it.
 */
package com.velvaro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the lending REST API that the app's BackOffice calls, for runs and tests on this
 * machine, where the real API cannot be reached. It serves every call listed in
 * shared/lending-api.md on 127.0.0.1 and computes each answer from its seed data
 * (lending-data.json beside this class, loaded fresh by every start) and from the request; state
 * (accounts, payments, applications, device tokens) lives in memory only. A loan's balance, amount
 * due and repayment schedule follow from its start date, tenure, installment, statement credits
 * and the online payments made here, counted up to today's date.
 *
 * Success: HTTP 200, a JSON object with "data". Failure: HTTP 400/401/404 with
 * {"data":{"message":"..."}}, which BackOffice's error listener shows to the user.
 *
 * In tests: {@code String base = LendingServer.start(0);} gives e.g. "http://127.0.0.1:45678/".
 * Alone, after a build (org.json comes from Android's android-all jar):
 * {@code java -cp target/classes:target/kotlinc/android-all.jar com.velvaro.stubs.LendingServer 8095}
 */
public final class LendingServer {

    /** Time part for date-only values: the screens parse "yyyy-MM-dd hh:mm:ss.ss". */
    private static final String DAY_TIME = " 10:00:00.00";
    /** Online payments are parsed by HistoryFrag as "yyyy-MM-dd hh:mm:ss". */
    private static final DateTimeFormatter ONLINE_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm:ss", Locale.ENGLISH);
    private static final String EMAIL = "^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$";
    private static final String MOBILE = "^[965][0-9]{7}$";
    private static final String NUMBER = "^-?[0-9]+(\\.[0-9]+)?$";

    private final JSONArray products;
    private final JSONArray customers;
    private final JSONArray branches;
    private final JSONArray applications = new JSONArray();
    private final JSONArray devices = new JSONArray();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private int nextApplicationId = 7001;
    private int nextPaymentId = 1;
    private String base;

    /** A failure answered as {"data":{"message":...}} with the given HTTP status. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private LendingServer(JSONObject seed) throws JSONException {
        products = seed.getJSONArray("products");
        customers = seed.getJSONArray("customers");
        branches = seed.getJSONArray("branches");
    }

    /** Starts a server on 127.0.0.1 (port 0: any free port) with fresh seed data; returns its base URL ending in "/". */
    public static String start(int port) {
        try (InputStream in = LendingServer.class.getResourceAsStream("lending-data.json")) {
            if (in == null) throw new IllegalStateException("lending-data.json is not on the class path beside LendingServer");
            LendingServer server = new LendingServer(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            http.setExecutor(Executors.newFixedThreadPool(4, r -> {
                Thread t = new Thread(r, "lending-server");
                t.setDaemon(true);
                return t;
            }));
            // The port is read back from the bound server, so when port 0 was asked for, the
            // returned URL carries the port the system actually chose.
            server.base = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
            http.createContext("/", server::handle);
            // Threads inherit the daemon flag: started from a daemon thread, the server's dispatcher
            // does not keep a test JVM alive (main keeps its own JVM running by joining).
            Thread starter = new Thread(http::start);
            starter.setDaemon(true);
            starter.start();
            // join waits only for start to return; the server keeps serving afterwards on the
            // threads it started.
            starter.join();
            return server.base;
        } catch (IOException | JSONException | InterruptedException e) {
            throw new IllegalStateException("Cannot start the lending server: " + e.getMessage(), e);
        }
    }

    public static void main(String[] args) throws InterruptedException {
        String url = start(args.length > 0 ? Integer.parseInt(args[0]) : 8095);
        System.out.println("Lending stand-in server on " + url);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        String out;
        try {
            String method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            List<String> path = segments(exchange.getRequestURI().getRawPath());
            String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
            String host = exchange.getRequestHeaders().getFirst("Host");
            // The payment URL is built from the Host header the client used, so a client that
            // reached the server under another name or port gets a link it can open; base is only
            // the fallback.
            String self = host == null || host.isEmpty() ? base : "http://" + host + "/";
            if (method.equals("GET") && path.size() == 2 && path.get(0).equals("pay")) {
                synchronized (this) {
                    out = payPage(path.get(1));
                }
                type = "text/html; charset=utf-8";
            } else {
                JSONObject body;
                try {
                    body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                } catch (JSONException e) {
                    throw new Fail(400, "The request body is not a JSON object.");
                }
                Object data;
                synchronized (this) {
                    data = route(method, path, body, self);
                }
                out = new JSONObject().put("data", data).toString();
            }
        } catch (Fail f) {
            status = f.status;
            out = message(f.getMessage());
        } catch (Exception e) { // a bug in this server or its data, not in the request
            status = 500;
            out = message("Server error: " + e);
        }
        byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }

    private static String message(String text) {
        try {
            return new JSONObject().put("data", new JSONObject().put("message", text)).toString();
        } catch (JSONException e) {
            return "{\"data\":{\"message\":\"error\"}}";
        }
    }

    /** Splits the raw path and decodes each segment ("+" stays a plus: e-mails arrive unencoded). */
    private static List<String> segments(String rawPath) {
        List<String> out = new ArrayList<>();
        for (String s : (rawPath == null ? "" : rawPath).split("/")) {
            if (s.isEmpty()) continue;
            try {
                out.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
            } catch (IllegalArgumentException e) {
                throw new Fail(400, "Malformed path segment: " + s);
            }
        }
        return out;
    }

    private Object route(String method, List<String> p, JSONObject body, String self) throws JSONException {
        String first = p.isEmpty() ? "" : p.get(0);
        int n = p.size();
        // Keys read like "GET customers/5": method, first segment, segment count. The
        // count-matched cases still check the literal segments, and any mismatch falls through to
        // the 404 below.
        switch (method + " " + first + "/" + n) {
            case "GET products/1": return copy(products);
            case "GET branches/1": return copy(branches);
            case "POST calculator/1": return calculator(body);
            case "POST accounts/1": return register(body);
            case "POST accounts/2": return login(p.get(1), body);
            case "PUT accounts/2": return updateAccount(p.get(1), body);
            case "POST devices/1": return storeDevice(body, null);
            // Not a call of the app: shows the tokens stored by POST devices and PUT accounts/{id}, for tests.
            case "GET devices/1": return copy(devices);
            case "POST applications/1": return apply(body);
            case "POST payments/1": return pay(body, self);
            case "GET accounts/3":
                if (p.get(2).equals("forgot")) return forgot(p.get(1));
                break;
            case "GET customers/3":
                if (p.get(2).equals("loans")) return loans(p.get(1));
                break;
            case "GET customers/4":
                if (p.get(2).equals("loans")) return loanDue(p.get(1), p.get(3));
                break;
            case "GET customers/5":
                if (p.get(2).equals("loans") && p.get(4).equals("history")) return history(p.get(1), p.get(3));
                break;
            default:
                break;
        }
        throw new Fail(404, "No such call: " + method + " /" + String.join("/", p));
    }

    // ---------------------------------------------------------------- calls

    private JSONObject calculator(JSONObject body) throws JSONException {
        double amount = number(body, "amount", "Amount");
        double period = number(body, "period", "Period");
        double roi = number(body, "roi", "Rate of interest");
        if (amount <= 0) throw new Fail(400, "Amount must be more than 0.");
        // Worked: amount 1000, period 12 and roi 6 give r = 0.005, an emi of 86.066 and a total of
        // 1032.792; first_payment is the first day of next month.
        if (period <= 0 || period != Math.rint(period)) throw new Fail(400, "Period must be a whole number of months above 0.");
        if (roi < 0 || roi > 100) throw new Fail(400, "Rate of interest must be between 0 and 100.");
        double emi = round(installment(amount, (int) period, roi));
        return new JSONObject()
                .put("emi", emi)
                .put("total_amount", round(emi * period))
                .put("first_payment", LocalDate.now().withDayOfMonth(1).plusMonths(1).toString());
    }

    /** Standard amortisation: amount * r / (1 - (1 + r)^-months) with r the monthly rate. */
    private static double installment(double amount, int months, double annualPercent) {
        double r = annualPercent / 1200.0;
        return r == 0 ? amount / months : amount * r / (1 - Math.pow(1 + r, -months));
    }

    private JSONObject register(JSONObject body) throws JSONException {
        String username = text(body, "username");
        String password = text(body, "password");
        JSONObject meta = body.optJSONObject("meta");
        if (meta == null) throw new Fail(400, "Civil ID, account number and mobile number are required.");
        String civilId = text(meta, "civil_id");
        String account = text(meta, "account");
        String mobile = text(meta, "mobile");
        if (!username.matches(EMAIL)) throw new Fail(400, "The username must be a valid e-mail address.");
        if (password.length() < 3) throw new Fail(400, "The password must have at least 3 characters.");
        if (civilId.isEmpty() || account.isEmpty() || mobile.isEmpty()) {
            throw new Fail(400, "Civil ID, account number and mobile number are required.");
        }
        if (accountByName(username) != null) throw new Fail(400, "The username " + username + " is already taken.");
        JSONObject customer = customerByCivilId(civilId);
        if (customer == null || loanOf(customer, account) == null || !customer.getString("mobile").equals(mobile)) {
            throw new Fail(400, "The civil ID, account number and mobile number do not match our records.");
        }
        if (customer.has("account")) throw new Fail(400, "This customer already has an online account.");
        // New account ids start at 501 and otherwise go one above the highest id any customer
        // holds.
        int id = 500;
        for (JSONObject c : list(customers)) {
            if (c.has("account")) id = Math.max(id, c.getJSONObject("account").getInt("id"));
        }
        JSONObject created = new JSONObject().put("id", id + 1).put("username", username)
                .put("password", password).put("mobile", mobile);
        customer.put("account", created);
        return new JSONObject().put("id", id + 1).put("username", username);
    }

    private JSONObject login(String email, JSONObject body) throws JSONException {
        String password = text(body, "password");
        if (password.isEmpty()) throw new Fail(400, "The password is required.");
        JSONObject customer = accountByName(email);
        if (customer == null) throw new Fail(404, "No online account is registered with " + email + ".");
        JSONObject account = customer.getJSONObject("account");
        if (!account.getString("password").equals(password)) throw new Fail(401, "Wrong password.");
        JSONObject person = new JSONObject();
        for (String key : new String[] {"civil_id", "first_name", "middle_name", "last_name", "email", "address", "mobile", "gender"}) {
            person.put(key, customer.getString(key));
        }
        person.put("dob", customer.getString("dob") + DAY_TIME);
        person.put("profession", copy(customer.getJSONObject("profession")));
        return new JSONObject()
                .put("id", account.getInt("id"))
                .put("username", account.getString("username"))
                .put("password", account.getString("password"))
                .put("info", new JSONObject().put("mobile", account.getString("mobile")))
                .put("customer", person);
    }

    private JSONObject forgot(String email) throws JSONException {
        JSONObject customer = accountByName(email);
        if (customer == null) throw new Fail(404, "No online account is registered with " + email + ".");
        String username = customer.getJSONObject("account").getString("username");
        return new JSONObject().put("message", "Instructions to reset the password were sent to " + username + ".");
    }

    private JSONObject updateAccount(String id, JSONObject body) throws JSONException {
        JSONObject customer = null;
        for (JSONObject c : list(customers)) {
            // The path id is matched first as a numeric account id, and only then as a username.
            if (c.has("account") && String.valueOf(c.getJSONObject("account").getInt("id")).equals(id)) customer = c;
        }
        if (customer == null) customer = accountByName(id);
        if (customer == null) throw new Fail(404, "No online account " + id + ".");
        JSONObject account = customer.getJSONObject("account");
        JSONObject device = body.optJSONObject("device");
        if (device != null) return storeDevice(device, account);
        String email = text(body, "email");
        String mobile = text(body, "mobile");
        String password = text(body, "password");
        if (!email.matches(EMAIL)) throw new Fail(400, "The e-mail address is not valid.");
        if (!mobile.matches(MOBILE)) throw new Fail(400, "The mobile number must have 8 digits and start with 9, 6 or 5.");
        if (!password.isEmpty() && password.length() < 3) throw new Fail(400, "The password must have at least 3 characters.");
        JSONObject owner = accountByName(email);
        if (owner != null && owner != customer) throw new Fail(400, "The username " + email + " is already taken.");
        account.put("username", email).put("mobile", mobile);
        if (!password.isEmpty()) account.put("password", password);
        return new JSONObject().put("email", email).put("mobile", mobile).put("password", account.getString("password"));
    }

    /** POST devices, or PUT accounts/{id} with a device: keeps one entry per token. */
    private JSONObject storeDevice(JSONObject device, JSONObject account) throws JSONException {
        String token = text(device, "token");
        String platform = text(device, "platform");
        if (token.isEmpty()) throw new Fail(400, "The device token is required.");
        JSONObject entry = null;
        for (JSONObject d : list(devices)) {
            if (d.getString("token").equals(token)) entry = d;
        }
        if (entry == null) {
            entry = new JSONObject().put("token", token);
            devices.put(entry);
        }
        entry.put("platform", platform);
        if (account != null) {
            entry.put("account_id", account.getInt("id"));
            account.put("device", new JSONObject().put("token", token).put("platform", platform));
        }
        return new JSONObject().put("token", token).put("platform", platform);
    }

    private JSONObject apply(JSONObject body) throws JSONException {
        String productId = text(body, "product_type_id");
        JSONObject product = null;
        JSONObject parent = null;
        for (JSONObject p : list(products)) {
            if (String.valueOf(p.getInt("id")).equals(productId)) product = parent = p;
            JSONArray promotions = p.optJSONArray("promotions");
            for (JSONObject promo : list(promotions == null ? new JSONArray() : promotions)) {
                if (String.valueOf(promo.getInt("id")).equals(productId)) {
                    product = promo;
                    parent = p;
                }
            }
        }
        if (product == null) throw new Fail(400, "Unknown product type " + (productId.isEmpty() ? "(none)" : productId) + ".");
        String civilId = text(body, "civil_id");
        if (!civilId.isEmpty() && !civilId.matches("^[0-9]+$")) throw new Fail(400, "The civil ID must contain digits only.");
        double amount = number(body, "amount", "Amount");
        double period = number(body, "period", "Period");
        String name = product.getString("product_type");
        if (amount < product.getInt("min_amount") || amount > product.getInt("max_amount")) {
            throw new Fail(400, "The amount for " + name + " must be between " + product.getInt("min_amount")
                    + " and " + product.getInt("max_amount") + ".");
        }
        if (period != Math.rint(period) || period < product.getInt("min_tenure") || period > product.getInt("max_tenure")) {
            throw new Fail(400, "The period for " + name + " must be a whole number of months between "
                    + product.getInt("min_tenure") + " and " + product.getInt("max_tenure") + ".");
        }
        // parent stays the product even when a promotion matched, so a promotion under product 21
        // also needs a down payment.
        if (parent.getInt("id") == 21) {
            double down = number(body, "down_payment", "Down payment");
            if (down < product.getInt("min_down_payment")) {
                throw new Fail(400, "The down payment for " + name + " must be at least " + product.getInt("min_down_payment") + ".");
            }
            if (down >= amount) throw new Fail(400, "The down payment must be less than the amount.");
        }
        JSONObject stored = copy(body);
        stored.put("id", nextApplicationId++).put("received", LocalDateTime.now().toString());
        applications.put(stored);
        return new JSONObject().put("id", stored.getInt("id"));
    }

    private JSONArray loans(String who) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject loan : list(customerFor(who).getJSONArray("loans"))) out.put(loanView(loan));
        return out;
    }

    private JSONObject loanDue(String who, String accountNo) throws JSONException {
        JSONObject view = loanView(ownLoan(who, accountNo));
        return new JSONObject().put("amount_due", view.getDouble("amount_due")).put("block_field", view.getInt("block_field"));
    }

    private JSONObject history(String who, String accountNo) throws JSONException {
        JSONObject loan = ownLoan(who, accountNo);
        double installment = loan.getDouble("installment_amount");
        double paid = paid(loan);
        LocalDate start = LocalDate.parse(loan.getString("start_date"));
        JSONArray repayment = new JSONArray();
        for (int i = 0; i < loan.getInt("tenure"); i++) {
            // Payments fill installments in order: with an installment of 50 and 120 paid, the
            // rows get 50, 50, 20, then 0.
            double received = Math.max(0, Math.min(installment, paid - i * installment));
            repayment.put(new JSONObject()
                    .put("due_date", start.plusMonths(i) + DAY_TIME)
                    .put("received_amount", round(received))
                    .put("installment_amount", installment)
                    .put("number", i + 1));
        }
        JSONArray statement = new JSONArray();
        for (JSONObject t : list(loan.getJSONArray("transactions"))) {
            statement.put(new JSONObject()
                    .put("pay_date", t.getString("date") + DAY_TIME)
                    .put("description", t.getString("description"))
                    .put("amount", t.getDouble("amount"))
                    .put("transaction_type", t.getString("type")));
        }
        JSONArray online = loan.optJSONArray("online_payments");
        return new JSONObject().put("repayment", repayment)
                .put("payments", online == null ? new JSONArray() : copy(online))
                .put("statement", statement);
    }

    private JSONObject pay(JSONObject body, String self) throws JSONException {
        JSONArray items = body.optJSONArray("accounts");
        if (items == null || items.length() == 0) throw new Fail(400, "Choose at least one account to pay.");
        Map<JSONObject, Double> totals = new LinkedHashMap<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) throw new Fail(400, "Each account to pay must be an object with number and amount.");
            String number = text(item, "number");
            if (number.isEmpty()) throw new Fail(400, "The account number is required.");
            JSONObject loan = null;
            JSONObject owner = null;
            for (JSONObject c : list(customers)) {
                JSONObject l = loanOf(c, number);
                if (l != null) {
                    loan = l;
                    owner = c;
                }
            }
            if (loan == null) throw new Fail(404, "Account " + number + " was not found.");
            String civilId = text(item, "civil_id");
            boolean quick = text(item, "quickpay").equals("1") || text(item, "quickpay").equalsIgnoreCase("true");
            // The civil ID is checked only for quick pay or when one is given.
            if ((quick || !civilId.isEmpty()) && !owner.getString("civil_id").equals(civilId)) {
                throw new Fail(400, "Account " + number + " does not belong to civil ID " + civilId + ".");
            }
            JSONObject view = loanView(loan);
            if (view.getInt("block_field") == 1) throw new Fail(400, "Account " + number + " is blocked; please visit a branch.");
            if (view.getString("status").equals("C")) throw new Fail(400, "Account " + number + " is closed; nothing is left to pay.");
            double amount = number(item, "amount", "The amount for account " + number);
            if (amount <= 0) throw new Fail(400, "The amount for account " + number + " must be more than 0.");
            // Amounts for the same loan listed twice are summed and checked together against its
            // balance; any failure rejects the whole payment before anything is recorded.
            double sum = round(totals.getOrDefault(loan, 0.0) + amount);
            double balance = view.getDouble("present_balance");
            if (sum > balance) {
                throw new Fail(400, "The amount for account " + number + " (" + kwd(sum) + ") is above its balance (" + kwd(balance) + ").");
            }
            totals.put(loan, sum);
        }
        String id = String.valueOf(nextPaymentId++);
        String when = LocalDateTime.now().format(ONLINE_DATE);
        JSONArray paid = new JSONArray();
        for (Map.Entry<JSONObject, Double> e : totals.entrySet()) {
            JSONObject loan = e.getKey();
            if (!loan.has("online_payments")) loan.put("online_payments", new JSONArray());
            loan.getJSONArray("online_payments").put(new JSONObject().put("date", when).put("amount", e.getValue()));
            paid.put(new JSONObject().put("number", loan.getString("account_no")).put("amount", e.getValue()));
        }
        payments.put(id, new JSONObject().put("id", id).put("date", when).put("accounts", paid)
                .put("channel", text(body, "channel")).put("language", text(body, "language")));
        return new JSONObject().put("paymentURL", self + "pay/" + id);
    }

    private String payPage(String id) throws JSONException {
        JSONObject payment = payments.get(id);
        if (payment == null) throw new Fail(404, "No payment " + id + ".");
        StringBuilder rows = new StringBuilder();
        double total = 0;
        for (JSONObject a : list(payment.getJSONArray("accounts"))) {
            total += a.getDouble("amount");
            rows.append("<tr><td>").append(html(a.getString("number"))).append("</td><td>")
                    .append(kwd(a.getDouble("amount"))).append("</td></tr>\n");
        }
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>Payment " + html(id) + "</title></head><body>\n"
                + "<h1>Payment " + html(id) + "</h1>\n<p>Recorded on " + html(payment.getString("date"))
                + " by the stand-in lending server; no card is charged.</p>\n"
                + "<table border=\"1\"><tr><th>Account</th><th>Amount (KWD)</th></tr>\n" + rows
                + "<tr><th>Total</th><th>" + kwd(round(total)) + "</th></tr></table>\n</body></html>\n";
    }

    // ---------------------------------------------------------------- loans

    /** A loan as getLoans reads it, computed from its installments, its statement and the online payments. */
    private JSONObject loanView(JSONObject loan) throws JSONException {
        double installment = loan.getDouble("installment_amount");
        int tenure = loan.getInt("tenure");
        LocalDate start = LocalDate.parse(loan.getString("start_date"));
        LocalDate today = LocalDate.now();
        // Counts installments due today or earlier, capped at the tenure: with today on or after
        // the 15th, a loan that started on the 15th two months ago has 3 due.
        int dueSoFar = 0;
        while (dueSoFar < tenure && !start.plusMonths(dueSoFar).isAfter(today)) dueSoFar++;
        double total = round(installment * tenure);
        double paid = paid(loan);
        double balance = round(Math.max(0, total - paid));
        boolean closed = loan.getString("status").equals("C") || balance == 0;
        // Worked: with an installment of 100, 3 due and 250 paid, due is min(balance, 300 - 250) =
        // 50; paying ahead gives 0, never a negative due.
        double due = closed ? 0 : round(Math.min(balance, Math.max(0, dueSoFar * installment - paid)));
        JSONObject product = productById(loan.getInt("product_id"));
        return new JSONObject()
                .put("account_no", loan.getString("account_no"))
                .put("total_loan_amount", total)
                .put("present_balance", balance)
                .put("amount_due", due)
                .put("status", closed ? "C" : "A")
                .put("tenure", tenure)
                .put("installment_amount", installment)
                .put("product", new JSONObject().put("product_type", product.getString("product_type"))
                        .put("product_type_ar", product.getString("product_type_ar")))
                .put("maturity_date", start.plusMonths(tenure - 1) + DAY_TIME)
                .put("block_field", loan.getInt("block_field"));
    }

    /** What was repaid: the statement's credits plus the online payments. */
    private static double paid(JSONObject loan) throws JSONException {
        double sum = 0;
        for (JSONObject t : list(loan.getJSONArray("transactions"))) {
            if (t.getString("type").equals("CR")) sum += t.getDouble("amount");
        }
        JSONArray online = loan.optJSONArray("online_payments");
        for (JSONObject p : list(online == null ? new JSONArray() : online)) sum += p.getDouble("amount");
        return round(sum);
    }

    /** {who} is an online account id (the app's USER_ID) or else a civil id. */
    private JSONObject customerFor(String who) throws JSONException {
        for (JSONObject c : list(customers)) {
            if (c.has("account") && String.valueOf(c.getJSONObject("account").getInt("id")).equals(who)) return c;
        }
        JSONObject c = customerByCivilId(who);
        if (c == null) throw new Fail(404, "No customer " + who + ".");
        return c;
    }

    private JSONObject ownLoan(String who, String accountNo) throws JSONException {
        JSONObject loan = loanOf(customerFor(who), accountNo);
        if (loan == null) throw new Fail(404, "Account " + accountNo + " was not found for this customer.");
        return loan;
    }

    private static JSONObject loanOf(JSONObject customer, String accountNo) throws JSONException {
        for (JSONObject l : list(customer.getJSONArray("loans"))) {
            if (l.getString("account_no").equals(accountNo)) return l;
        }
        return null;
    }

    private JSONObject customerByCivilId(String civilId) throws JSONException {
        for (JSONObject c : list(customers)) {
            if (c.getString("civil_id").equals(civilId)) return c;
        }
        return null;
    }

    /** The customer whose online account has this username (e-mails compare ignoring case). */
    private JSONObject accountByName(String username) throws JSONException {
        for (JSONObject c : list(customers)) {
            if (c.has("account") && c.getJSONObject("account").getString("username").equalsIgnoreCase(username)) return c;
        }
        return null;
    }

    private JSONObject productById(int id) throws JSONException {
        for (JSONObject p : list(products)) {
            if (p.getInt("id") == id) return p;
        }
        throw new JSONException("Loan refers to unknown product " + id);
    }

    // ---------------------------------------------------------------- helpers

    private static List<JSONObject> list(JSONArray array) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) out.add(array.getJSONObject(i));
        return out;
    }

    private static JSONObject copy(JSONObject o) throws JSONException {
        return new JSONObject(o.toString());
    }

    private static JSONArray copy(JSONArray a) throws JSONException {
        return new JSONArray(a.toString());
    }

    /** A field as trimmed text ("" when absent or null); numbers become their text. */
    private static String text(JSONObject o, String key) {
        Object v = o.opt(key);
        // JSONObject.NULL is treated as absent, so an explicit null field reads as empty text.
        return v == null || v == JSONObject.NULL ? "" : String.valueOf(v).trim();
    }

    /** A field that must be a number, sent as a JSON number or as text (applications send text). */
    private static double number(JSONObject o, String key, String label) {
        Object v = o.opt(key);
        if (v instanceof Number) {
            double d = ((Number) v).doubleValue();
            if (!Double.isNaN(d) && !Double.isInfinite(d)) return d;
        } else if (v instanceof String && ((String) v).trim().matches(NUMBER)) {
            return Double.parseDouble(((String) v).trim());
        }
        throw new Fail(400, label + (v == null || v == JSONObject.NULL ? " is required." : " must be a number."));
    }

    /** Rounds to fils (3 decimals), the smallest unit of the Kuwaiti dinar. */
    private static double round(double value) {
        // Worked: 12.34567 becomes 12.346.
        return Math.round(value * 1000) / 1000.0;
    }

    private static String kwd(double value) {
        return String.format(Locale.ROOT, "%.3f", value);
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
