/*
 * 替身（stand-in）：商城服务器 https://m.shop.example 的微信支付下单接口，真的这里拿不到。
 * 只答 MainActivity 提交订单的两个地址：/data/pay/WeChat/index.php（商品订单）和 /payment/WeChat/index.php（消费订单）。
 * 表单 p_order_no、pay_money、p_title 缺项、为空或金额不是正数时答 {"status":1,"info":...}；
 * 否则由这个订单、当前时间和随机串算出 PayReq 并签名，答 {"status":0,"PayReq":{...}}。不连微信支付，不收钱。
 * 运行：java stubs/ShopServer.java [端口]，端口上是转给它的 HTTPS 代理；应用一方设 https.proxyHost=127.0.0.1、
 * https.proxyPort=端口，信任它用 keytool 生成的证书 javax.net.ssl.trustStore=/tmp/shop.p12（密码 stand-in）。
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.StringJoiner;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ShopServer {

    private static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final String PARTNER_ID = "1900000000";
    private static final String PARTNER_KEY = "stand-in-partner-key";
    private static final String PASSWORD = "stand-in";
    private static final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File keys = new File(System.getProperty("java.io.tmpdir"), "shop.p12");
        if (!keys.exists()) {
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "shop", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=m.shop.example",
                    "-ext", "SAN=dns:m.shop.example", "-keystore", keys.getPath(), "-storepass", PASSWORD).start().waitFor();
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys)) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ShopServer::handle);
        server.start();
        ServerSocket proxy = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        System.out.println("商城替身已启动：127.0.0.1:" + port);
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, server.getAddress())).start();
        }
    }

    // 代理的 CONNECT：答 200，之后两头原样转发给 HTTPS 服务
    private static void tunnel(Socket client, InetSocketAddress shop) {
        try (client; Socket upstream = new Socket(shop.getAddress(), shop.getPort())) {
            InputStream in = client.getInputStream();
            for (int last = 0, c; last != 0x0d0a0d0a && (c = in.read()) >= 0; ) {
                last = last << 8 | c;
            }
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            new Thread(() -> {
                try {
                    in.transferTo(upstream.getOutputStream());
                    upstream.shutdownOutput();
                } catch (IOException ignored) {
                }
            }).start();
            upstream.getInputStream().transferTo(client.getOutputStream());
        } catch (IOException ignored) {
            // 连接断了
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String reply = "{\"status\":1,\"info\":\"没有这个地址\"}";
        if (path.equals("/data/pay/WeChat/index.php") || path.equals("/payment/WeChat/index.php")) {
            Map<String, String> order = new TreeMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] keyValue = pair.split("=", 2);
                order.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
            reply = pay(order);
            System.out.println("收到订单 " + path + " " + order + " -> " + reply);
        }
        byte[] body = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String pay(Map<String, String> order) {
        for (String field : new String[]{"p_order_no", "pay_money", "p_title"}) {
            if (order.getOrDefault(field, "").isEmpty()) {
                return "{\"status\":1,\"info\":\"订单缺少" + field + "\"}";
            }
        }
        if (!positive(order.get("pay_money"))) {
            return "{\"status\":1,\"info\":\"支付金额必须是正数\"}";
        }
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        Map<String, String> payReq = new TreeMap<>();
        payReq.put("appid", APP_ID);
        payReq.put("partnerid", PARTNER_ID);
        payReq.put("prepayid", "wx" + md5(order.get("p_order_no") + order.get("pay_money") + timestamp).substring(0, 30));
        payReq.put("package", "Sign=WXPay");
        payReq.put("noncestr", new BigInteger(128, random).toString(16));
        payReq.put("timestamp", timestamp);
        // 签名：字段按名排序拼成 key=value&...，加商户密钥，取 MD5 大写
        StringJoiner text = new StringJoiner("&", "", "&key=" + PARTNER_KEY);
        StringJoiner json = new StringJoiner(",", "{", "");
        payReq.forEach((key, value) -> {
            text.add(key + "=" + value);
            json.add("\"" + key + "\":\"" + value + "\"");
        });
        json.add("\"sign\":\"" + md5(text.toString()).toUpperCase() + "\"}");
        return "{\"status\":0,\"PayReq\":" + json + "}";
    }

    private static boolean positive(String amount) {
        try {
            return new BigDecimal(amount).signum() > 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
