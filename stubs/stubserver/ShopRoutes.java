/*
 * Part of the stubs/ server stand-in (see StubServer): the shop server (www.shop.example:8080/app/..., shop.example:8080/mall/...)
 * and the two pay servers (www.payserver.example:8080/lanpada/..., pay.example:8080/service/...), data in memory.
 * Goods, comments and the shop's earlier orders are put in by whoever plays the shop's back office (a test).
 * Every pay request makes a new unpaid order (state 0); nothing here marks an order paid.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShopRoutes {
    /** The goods that the pay servers sell: the role information and the pinning of a message. */
    static final String ROLE_NAME = "角色信息";
    static final double ROLE_PRICE = 30;
    static final String PIN_NAME = "中国手机寻人置顶费用";
    static final double PIN_PRICE = 100;

    private final StubServer server;
    private final List<Goods> goods = new ArrayList<>();
    private final List<Order> orders = new ArrayList<>();
    /** Pay channels shown per server ("shop", "payserver", "pay"): flagk (Alipay), flagv (WeChat), paramsv (UnionPay). */
    private final Map<String, String[]> payChannels = new HashMap<>();
    private int lastId;

    public static class Goods {
        public final int id;
        public final String name;
        public final double price;
        public final String desc;
        public final List<String> images;
        final List<String> comments = new ArrayList<>();

        Goods(int id, String name, double price, String desc, List<String> images) {
            this.id = id;
            this.name = name;
            this.price = price;
            this.desc = desc;
            this.images = images;
        }
    }

    public static class Order {
        public final String orderid;
        public final String phone;
        public final int goodsId;
        public final String goodsname;
        public final double totalprice;
        public final String state;
        public final String expname;
        public final String expnumber;
        public final String mem;
        public final long starttime;

        Order(String orderid, String phone, int goodsId, String goodsname, double totalprice, String state,
              String expname, String expnumber, String mem, long starttime) {
            this.orderid = orderid;
            this.phone = phone;
            this.goodsId = goodsId;
            this.goodsname = goodsname;
            this.totalprice = totalprice;
            this.state = state;
            this.expname = expname;
            this.expnumber = expnumber;
            this.mem = mem;
            this.starttime = starttime;
        }

        String json() {
            boolean paid = !"0".equals(state) && !"-1".equals(state);
            return "{\"orderid\":" + StubServer.quote(orderid) + ",\"phone\":" + StubServer.quote(phone)
                    + ",\"goodsid\":" + goodsId + ",\"goodsname\":" + StubServer.quote(goodsname)
                    + ",\"totalprice\":" + StubServer.quote(String.format("%.2f", totalprice))
                    + ",\"state\":" + StubServer.quote(state) + ",\"expname\":" + StubServer.quote(expname)
                    + ",\"expnumber\":" + StubServer.quote(expnumber) + ",\"starttime\":" + starttime
                    + ",\"paytime\":" + (paid ? starttime : 0) + "}";
        }
    }

    ShopRoutes(StubServer server) {
        this.server = server;
        for (String name : new String[]{"shop", "payserver", "pay"}) {
            payChannels.put(name, new String[]{"1", "1", "1"});
        }
        server.route("www.shop.example:8080/app/goods/showGoods", this::showGoods);
        server.route("www.shop.example:8080/app/goodsOrder/byGoodsidAndflag", this::ordersOfGoods);
        server.route("shop.example:8080/mall/info/payinfo", r -> payInfo("shop", r));
        server.route("shop.example:8080/mall/goodsOrder/goodsOrderOfType", r -> ordersOfPhone(r, r.field("type")));
        server.route("shop.example:8080/mall/goodsOrder/selectOrderOfPhone", r -> ordersOfPhone(r, null));
        server.route("shop.example:8080/mall/", this::shopPay);
        server.route("www.payserver.example:8080/lanpada/info/payinfo", r -> payInfo("payserver", r));
        server.route("www.payserver.example:8080/lanpada/api/union/pay/1/opl", this::unionPay);
        server.route("www.payserver.example:8080/lanpada/", this::rolePay);
        server.route("pay.example:8080/service/info/payinfo", r -> payInfo("pay", r));
        server.route("pay.example:8080/service/", this::pinPay);
    }

    /** Puts goods on sale; returns its id. */
    public synchronized int addGoods(String name, double price, String desc, String... images) {
        Goods g = new Goods(++lastId, name, price, desc, java.util.Arrays.asList(images));
        goods.add(g);
        return g.id;
    }

    /** Adds a buyer's comment to goods. */
    public synchronized void addComment(int goodsId, String phone, String content, long createtime) {
        goods(goodsId).comments.add("{\"phone\":" + StubServer.quote(phone) + ",\"content\":" + StubServer.quote(content)
                + ",\"createtime\":" + createtime + "}");
    }

    /** Records an order the shop already has (state: 0 unpaid, 1 paid, 2 shipped, 3 received, -1 cancelled...). */
    public synchronized Order addOrder(String phone, int goodsId, String state, String expname, String expnumber) {
        Goods g = goods(goodsId);
        Order o = new Order("SP" + (++lastId), phone, goodsId, g.name, g.price, state, expname, expnumber, "",
                System.currentTimeMillis() + lastId);
        orders.add(o);
        return o;
    }

    /** The orders of a phone, oldest first. */
    public synchronized List<Order> orders(String phone) {
        List<Order> list = new ArrayList<>();
        for (Order o : orders) {
            if (o.phone.equals(phone)) {
                list.add(o);
            }
        }
        return list;
    }

    /** Which pay channels a server ("shop", "payserver" or "pay") offers: "1" shown, anything else hidden. */
    public synchronized void payChannels(String payServer, String flagk, String flagv, String paramsv) {
        payChannels.put(payServer, new String[]{flagk, flagv, paramsv});
    }

    /** Reverses the app's ParamCodec.encode (URL-safe Base64 of UTF-8, no padding). */
    public static String decode(String value) {
        return new String(Base64.getUrlDecoder().decode(value), StandardCharsets.UTF_8);
    }

    private Goods goods(int id) {
        for (Goods g : goods) {
            if (g.id == id) {
                return g;
            }
        }
        throw new IllegalArgumentException("no goods " + id);
    }

    private static int number(String value, int fallback) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private synchronized StubServer.Reply showGoods(StubServer.Request r) {
        int limit = number(r.field("limit"), 10);
        int from = (number(r.field("page"), 1) - 1) * limit;
        StringBuilder data = new StringBuilder();
        for (int i = Math.max(from, 0); i < goods.size() && i < from + limit; i++) {
            Goods g = goods.get(i);
            StringBuilder images = new StringBuilder();
            for (String image : g.images) {
                images.append(images.length() == 0 ? "" : ",").append(StubServer.quote(image));
            }
            data.append(data.length() == 0 ? "" : ",").append("{\"id\":").append(g.id)
                    .append(",\"name\":").append(StubServer.quote(g.name))
                    .append(",\"price\":").append(StubServer.quote(String.format("%.2f", g.price)))
                    .append(",\"desc\":").append(StubServer.quote(g.desc))
                    .append(",\"images\":").append(StubServer.quote("[" + images + "]"))
                    .append(",\"comment\":[").append(String.join(",", g.comments)).append("]}");
        }
        return StubServer.Reply.json("{\"succ\":" + (data.length() > 0) + ",\"data\":[" + data + "]}");
    }

    /** flag 1: only the paid orders (bought); ishaspay tells whether there are any. */
    private synchronized StubServer.Reply ordersOfGoods(StubServer.Request r) {
        int goodsId = number(r.field("goodsId"), -1);
        boolean paidOnly = "1".equals(r.field("flag"));
        List<String> list = new ArrayList<>();
        for (Order o : orders(String.valueOf(r.field("phone")))) {
            if (o.goodsId == goodsId && (!paidOnly || !"0".equals(o.state) && !"-1".equals(o.state))) {
                list.add(o.json());
            }
        }
        return StubServer.Reply.json("{\"ishaspay\":" + StubServer.quote(String.valueOf(!list.isEmpty()))
                + ",\"data\":[" + String.join(",", list) + "]}");
    }

    /** A phone's orders (of one state when state is given), newest first, paged. */
    private synchronized StubServer.Reply ordersOfPhone(StubServer.Request r, String state) {
        List<Order> mine = orders(String.valueOf(r.field("phone")));
        int limit = number(r.field("limit"), 10);
        int skip = (number(r.field("page"), 1) - 1) * limit;
        List<String> list = new ArrayList<>();
        for (int i = mine.size() - 1; i >= 0 && list.size() < limit; i--) {
            if (state == null || state.equals(mine.get(i).state)) {
                if (skip-- <= 0) {
                    list.add(mine.get(i).json());
                }
            }
        }
        return StubServer.Reply.json("{\"succ\":" + StubServer.quote(String.valueOf(!list.isEmpty()))
                + ",\"data\":[" + String.join(",", list) + "]}");
    }

    private synchronized StubServer.Reply payInfo(String payServer, StubServer.Request r) {
        if (r.field("type") == null || r.field("type").isEmpty()) {
            return StubServer.Reply.json("{\"succ\":\"false\",\"code\":\"-1\",\"message\":\"缺少type\"}");
        }
        String[] flags = payChannels.get(payServer);
        return StubServer.Reply.json("{\"succ\":\"true\",\"data\":{\"flagk\":" + StubServer.quote(flags[0])
                + ",\"flagv\":" + StubServer.quote(flags[1]) + ",\"paramsv\":" + StubServer.quote(flags[2]) + "}}");
    }

    /** shop.example:8080/mall/{payUrl}/ali/3/toPay (goodsId, address) and .../wx/wxpGo (gosd, mem encoded). */
    private StubServer.Reply shopPay(StubServer.Request r) {
        String path = r.path();
        if (path.endsWith("/ali/3/toPay")) {
            StubServer.Reply refused = server.user.refuse(r);
            if (refused != null) {
                return refused;
            }
            StubServer.Session s = session(r);
            Order o = newOrder(s.phone, number(r.field("goodsId"), -1), r.field("address"));
            return o == null ? noGoods() : alipayOrder(o);
        } else if (path.endsWith("/wx/wxpGo")) {
            StubServer.Reply refused = server.user.refuse(r);
            if (refused != null) {
                return refused;
            }
            StubServer.Session s = session(r);
            Order o = newOrder(s.phone, number(decode(r.field("gosd")), -1), decode(r.field("mem")));
            return o == null ? noGoods() : wxPrepay(o);
        }
        return null;
    }

    /** www.payserver.example:8080/lanpada/{payUrl}/ali/1/toPay and .../wx/wty: the role information. */
    private StubServer.Reply rolePay(StubServer.Request r) {
        String path = r.path();
        if (!path.endsWith("/ali/1/toPay") && !path.endsWith("/wx/wty")) {
            return null;
        }
        StubServer.Reply refused = server.user.refuse(r);
        if (refused != null) {
            return refused;
        }
        StubServer.Session s = session(r);
        Order o = newOrder(s.phone, 0, ROLE_NAME, ROLE_PRICE, "");
        return path.endsWith("/wx/wty") ? wxPrepay(o) : alipayOrder(o);
    }

    /** UnionPay: ph is the encoded phone, sign the encoded signature; answers the order's tn. */
    private StubServer.Reply unionPay(StubServer.Request r) {
        String phone = r.field("ph") == null ? "" : decode(r.field("ph"));
        String sign = r.field("sign") == null ? "" : decode(r.field("sign"));
        if (phone.isEmpty() || !sign.contains(":")) {
            return StubServer.Reply.json("{\"succ\":\"false\",\"code\":\"-1\",\"message\":\"参数错误\"}");
        }
        Order o = newOrder(phone, 0, ROLE_NAME, ROLE_PRICE, "");
        return StubServer.Reply.json("{\"succ\":\"true\",\"code\":\"200\",\"data\":" + StubServer.quote("TN" + o.orderid) + "}");
    }

    /** pay.example:8080/service/{payUrl}/ali/2/toPay (msgId) and .../wx/pypush (mg encoded): pinning a message. */
    private StubServer.Reply pinPay(StubServer.Request r) {
        String path = r.path();
        boolean wx = path.endsWith("/wx/pypush");
        if (!wx && !path.endsWith("/ali/2/toPay")) {
            return null;
        }
        StubServer.Reply refused = server.user.refuse(r);
        if (refused != null) {
            return refused;
        }
        StubServer.Session s = session(r);
        String msgId = wx ? decode(r.field("mg")) : r.field("msgId");
        Order o = newOrder(s.phone, 0, PIN_NAME, PIN_PRICE, "msgId=" + msgId);
        return wx ? wxPrepay(o) : alipayOrder(o);
    }

    private synchronized Order newOrder(String phone, int goodsId, String mem) {
        for (Goods g : goods) {
            if (g.id == goodsId) {
                return newOrder(phone, goodsId, g.name, g.price, mem);
            }
        }
        return null;
    }

    private synchronized Order newOrder(String phone, int goodsId, String name, double price, String mem) {
        Order o = new Order("SP" + (++lastId), phone, goodsId, name, price, "0", "", "", mem,
                System.currentTimeMillis() + lastId);
        orders.add(o);
        return o;
    }

    private StubServer.Reply alipayOrder(Order o) {
        String orderInfo = "out_trade_no=" + o.orderid + "&subject=" + o.goodsname + "&total_amount="
                + String.format("%.2f", o.totalprice);
        return StubServer.Reply.json("{\"succ\":\"true\",\"code\":\"200\",\"data\":" + StubServer.quote(orderInfo) + "}");
    }

    private StubServer.Reply wxPrepay(Order o) {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = Long.toHexString(System.nanoTime());
        String prepay = "{\"appid\":\"wxstub\",\"partnerid\":\"1900000109\",\"prepayid\":" + StubServer.quote("wx" + o.orderid)
                + ",\"noncestr\":" + StubServer.quote(nonce) + ",\"timestamp\":" + StubServer.quote(timestamp)
                + ",\"package\":\"Sign=WXPay\",\"sign\":" + StubServer.quote(md5(o.orderid + nonce + timestamp)) + "}";
        return StubServer.Reply.json("{\"succ\":\"true\",\"code\":\"200\",\"data\":" + StubServer.quote(prepay) + "}");
    }

    private static StubServer.Reply noGoods() {
        return StubServer.Reply.json("{\"succ\":\"false\",\"code\":\"-2\",\"message\":\"商品不存在\"}");
    }

    /** The open session of the JSESSIONID cookie, or of the token that ends the Authorization header. */
    private StubServer.Session session(StubServer.Request r) {
        String cookie = r.header("Cookie");
        if (cookie != null && cookie.contains("JSESSIONID=")) {
            StubServer.Session s = server.session(cookie.substring(cookie.indexOf("JSESSIONID=") + 11).split(";")[0].trim());
            if (s != null) {
                return s;
            }
        }
        String auth = r.header("Authorization");
        return auth == null ? null : server.session(auth.substring(auth.lastIndexOf(':') + 1));
    }

    private static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
