/**
 * PayPal REST API 的替身（stand-in），仅供本机试用与测试，不是 PayPal，也不收付任何款项。
 * <p>
 * 只答 PluginPaypalServiceImpl 调用的三个接口：
 * <ul>
 *     <li>POST /v1/oauth2/token：需要 Basic 凭证（clientId:clientSecret）与 grant_type=client_credentials，答新的 access_token</li>
 *     <li>POST /v2/checkout/orders：需要本替身发出的 Bearer 令牌，从请求体读金额与货币，答新订单号与状态 CREATED，并打印该订单</li>
 *     <li>POST /v2/checkout/orders/{id}/capture：一律未付款（付款人从未批准订单），答 422 与原因；未知订单答 404</li>
 * </ul>
 * 只用 JDK 运行：{@code java stubs/paypal/PaypalStub.java [端口]}，端口缺省 8099，0 表示任选空闲端口；
 * 只监听 127.0.0.1，启动后首行打印地址。
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaypalStub {

    private static final SecureRandom RANDOM = new SecureRandom();
    /** 已发出的令牌 */
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    /** 已创建的订单：订单号 -> 金额 货币 */
    private static final Map<String, String> ORDERS = new ConcurrentHashMap<>();
    private static final Pattern CAPTURE = Pattern.compile("/v2/checkout/orders/([^/]+)/capture");

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PaypalStub::handle);
        server.start();
        System.out.println("PayPal stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    private static void handle(HttpExchange ex) throws IOException {
        try (ex) {
            String path = ex.getRequestURI().getPath();
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!"POST".equals(ex.getRequestMethod())) {
                send(ex, 405, "{\"name\":\"METHOD_NOT_SUPPORTED\"}");
            } else if (path.equals("/v1/oauth2/token")) {
                token(ex, auth, body);
            } else if (!bearerIssued(auth)) {
                send(ex, 401, "{\"error\":\"invalid_token\",\"error_description\":\"Token signature verification failed\"}");
            } else if (path.equals("/v2/checkout/orders")) {
                createOrder(ex, body);
            } else {
                Matcher m = CAPTURE.matcher(path);
                // Capturing a known order always fails with ORDER_NOT_APPROVED, since nothing here
                // lets a payer approve an order; on PayPal an approved order can be captured.
                if (m.matches() && ORDERS.containsKey(m.group(1))) {
                    send(ex, 422, "{\"name\":\"UNPROCESSABLE_ENTITY\",\"details\":[{\"issue\":\"ORDER_NOT_APPROVED\","
                            + "\"description\":\"Payer has not yet approved the Order for payment.\"}],"
                            + "\"message\":\"The requested action could not be performed, semantically incorrect, or failed business validation.\"}");
                } else {
                    send(ex, 404, "{\"name\":\"RESOURCE_NOT_FOUND\",\"details\":[{\"issue\":\"INVALID_RESOURCE_ID\"}],"
                            + "\"message\":\"The specified resource does not exist.\"}");
                }
            }
        }
    }

    /** Basic 凭证须为非空的 clientId:clientSecret，且为 client_credentials 授权 */
    private static void token(HttpExchange ex, String auth, String body) throws IOException {
        String credentials = null;
        if (auth != null && auth.startsWith("Basic ")) {
            try {
                credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ignored) {
                // 非 Base64 按无凭证处理
            }
        }
        int colon = credentials == null ? -1 : credentials.indexOf(':');
        // Any non-empty client ID and secret are accepted here, whereas PayPal checks them against
        // a registered app.
        if (colon < 1 || colon == credentials.length() - 1) {
            send(ex, 401, "{\"error\":\"invalid_client\",\"error_description\":\"Client Authentication failed\"}");
        } else if (!("&" + body + "&").contains("&grant_type=client_credentials&")) {
            send(ex, 400, "{\"error\":\"unsupported_grant_type\",\"error_description\":\"grant_type must be client_credentials\"}");
        } else {
            String token = randomId(40);
            // Issued tokens stay valid for the life of the process, although the reply gives
            // expires_in 32400; PayPal tokens stop working after that lifetime.
            TOKENS.add(token);
            send(ex, 200, "{\"access_token\":\"" + token + "\",\"token_type\":\"Bearer\",\"expires_in\":32400}");
        }
    }

    private static void createOrder(HttpExchange ex, String body) throws IOException {
        String value = field(body, "value");
        String currency = field(body, "currency_code");
        if (value == null || currency == null) {
            send(ex, 400, "{\"name\":\"INVALID_REQUEST\",\"details\":[{\"issue\":\"MISSING_REQUIRED_PARAMETER\"}]}");
            return;
        }
        String id = randomId(17);
        ORDERS.put(id, value + " " + currency);
        System.out.println("order " + id + " " + value + " " + currency);
        send(ex, 201, "{\"id\":\"" + id + "\",\"status\":\"CREATED\"}");
    }

    private static boolean bearerIssued(String auth) {
        return auth != null && auth.startsWith("Bearer ") && TOKENS.contains(auth.substring(7).trim());
    }

    /** 取 JSON 中首个字符串字段的值 */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String randomId(int length) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
        }
        return sb.toString();
    }

    private static void send(HttpExchange ex, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
