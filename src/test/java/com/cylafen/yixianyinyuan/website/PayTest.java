/*
 * Tests the payment flow. Tapping a WeChat authorize URL whose redirect_uri carries a shop order
 * should make the app post that order over HTTPS and end on the member page; otherwise the app
 * should toast an error and go back to the shop home. One ShopServer process serves the whole
 * class through the https.proxyPort proxy, and the lines it prints are read in order.
 */
package com.cylafen.yixianyinyuan.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Engine.class)
public class PayTest {

    private static final String SHOP = "http://m.shop.example";
    private static final String PAY = "https://m.shop.example";
    private static final String MEMBER_PAGE = SHOP + "/member/?act=u_myadvance";
    private static Process shop;
    private static BufferedReader orders;
    private WebView webView;

    @BeforeClass
    public static void startShop() throws IOException {
        // Runs ShopServer.java as a single-file program with the test JVM's own java and merges
        // stderr into stdout. https.proxyPort must be set, because it is passed on as the port.
        shop = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/ShopServer.java",
                System.getProperty("https.proxyPort")).redirectErrorStream(true).start();
        orders = new BufferedReader(new InputStreamReader(shop.getInputStream(), StandardCharsets.UTF_8));
        // Blocks until the server's first line, which is printed only after its proxy socket is
        // open.
        assertTrue(orders.readLine().startsWith("商城替身已启动"));
    }

    @AfterClass
    public static void stopShop() {
        shop.destroy();
    }

    @Before
    public void openShop() {
        webView = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.webView);
        Engine.settle(webView);
        // The order page gives history an entry to leave, so a failed payment is expected to go
        // back to SHOP.
        Engine.tap(webView, SHOP + "/order/");
    }

    @Test
    public void productOrderIsPostedAndEndsOnTheMemberPage() throws IOException {
        // A p_order_no order is expected at the product address with its fields unchanged. They
        // are printed sorted by name because the shop keeps them in a TreeMap.
        pay("p_order_no=P1&pay_money=12.50&p_title=茶具");
        assertEquals(MEMBER_PAGE, webView.getUrl());
        assertTrue(orders.readLine().startsWith("收到订单 /data/pay/WeChat/index.php "
                + "{p_order_no=P1, p_title=茶具, pay_money=12.50} -> {\"status\":0,\"PayReq\":{\"appid\""));
    }

    @Test
    public void consumptionOrderIsPostedAsUserConsumption() throws IOException {
        // An order_no order without a title is expected at the consumption address, renamed to
        // p_order_no and titled 用户消费.
        pay("order_no=C2&pay_money=30");
        assertEquals(MEMBER_PAGE, webView.getUrl());
        assertTrue(orders.readLine().startsWith("收到订单 /payment/WeChat/index.php "
                + "{p_order_no=C2, p_title=用户消费, pay_money=30} -> {\"status\":0"));
    }

    @Test
    public void authorizeUrlWithoutUsableOrderFailsAndGoesBack() {
        // An empty pay_money is expected to get the app's own submit_failure text, not a message
        // from the shop.
        pay("p_order_no=P1&pay_money=");
        assertEquals(webView.getContext().getString(R.string.submit_failure), ShadowToast.getTextOfLatestToast());
        assertEquals(SHOP, webView.getUrl());
    }

    @Test
    public void refusedOrderShowsTheShopsInfoAndGoesBack() {
        // The shop's positive check refuses zero, and its info text is expected as the toast.
        pay("p_order_no=P1&pay_money=0&p_title=茶具");
        assertTrue(ShadowToast.showedToast("支付金额必须是正数"));
        assertEquals(SHOP, webView.getUrl());
    }

    @Test
    public void unreachableShopShowsTimeoutAndGoesBack() throws IOException {
        String port = System.getProperty("https.proxyPort");
        // The socket closes at the end of this block, leaving a port with no listener.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("https.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        try {
            pay("p_order_no=P1&pay_money=12.50&p_title=茶具");
        } finally {
            // Restored even if pay throws, so later tests still reach the server.
            System.setProperty("https.proxyPort", port);
        }
        assertTrue(ShadowToast.showedToast("请求超时"));
        assertEquals(SHOP, webView.getUrl());
    }

    @Test
    public void orderValuesReachTheShopWhole() throws Exception {
        // The title holds &, = and a space. It is encoded here and again inside redirect_uri, and
        // the shop must still see the exact original text.
        pay("p_order_no=P1&pay_money=1&p_title=" + URLEncoder.encode("茶&具 =1", StandardCharsets.UTF_8));
        assertTrue(orders.readLine().contains("{p_order_no=P1, p_title=茶&具 =1, pay_money=1}"));
        // MeisThread is also run directly, outside any page, so that its own form encoding of such
        // values is checked.
        MeisThread thread = new MeisThread(new MeisHandler(null), 1, PAY + "/payment/WeChat/index.php",
                new HashMap<>(Map.of("p_order_no", "C2", "pay_money", "30", "p_title", "用户 消费&=")));
        thread.start();
        thread.join();
        assertTrue(orders.readLine().contains("{p_order_no=C2, p_title=用户 消费&=, pay_money=30}"));
    }

    // 商城网页转到微信授权页，redirect_uri 里带着订单
    private void pay(String order) {
        // Encoding the whole order into redirect_uri keeps its & and = inside that one parameter.
        Engine.tap(webView, "https://open.weixin.qq.com/connect/oauth2/authorize?appid=wx&redirect_uri="
                + URLEncoder.encode(SHOP + "/pay/?" + order, StandardCharsets.UTF_8) + "&scope=snsapi_base");
    }
}
