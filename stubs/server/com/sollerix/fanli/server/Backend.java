// Stand-in for the app's backend (contract: ../shared/API.md): its state, loaded from seed.json,
// and every /api endpoint, computed from the request and that state. Money is in hundredths.
package com.sollerix.fanli.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.DayOfWeek;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import javax.imageio.ImageIO;

/**
 * Keeps all users, goods, orders, profits, tasks, withdrawals and messages in memory, built by the
 * constructor from the seed JSON, and serves them through handle, which like lastSmsCode is
 * synchronized, so requests run one at a time. Paths under /img/, /files/, /upload/ and /pages/,
 * and /api/alibaba/authorized, return bytes or HTML; any other path first settles due withdrawals
 * in payOut, maps the token to a user, refuses NEED_USER paths without one and dispatches in api.
 * A Fail becomes HTTP 200 carrying its state, except 404, answered as HTTP 404. Phone sign-in and
 * sign-up need a code from /api/phone/code; an avatar needs /api/cossign/avatar, the signed
 * upload, then setavatar.
 */
class Backend {
    static final int PAGE = 20, SMALL_PAGE = 10, SEARCH_REWARD = 50;
    static final long SMS_INTERVAL = 60_000, SMS_TTL = 600_000, PAYOUT_DELAY = 60_000;
    static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final SecureRandom RANDOM = new SecureRandom();
    static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    /** The endpoints that need the signed-in user (state 401 without one). */
    static final Pattern NEED_USER = Pattern.compile("/api/(account|cossign|invitee|profit|wallet|withdraw)/.*|/api/(wechat/bind"
            + "|goods/chain|favorite/goods/(all|append|remove)|task/all|message/sync|poster/all|alibaba/(bind|record))");

    static class Reply {
        final int code;
        final String type;
        final byte[] body;

        Reply(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    /** An app-level error: answered with HTTP 200 and {state, message, msg}. */
    static class Fail extends RuntimeException {
        final int state;

        Fail(int state, String message) {
            super(message);
            this.state = state;
        }
    }

    final JsonObject seed;
    final List<JsonObject> users = new ArrayList<>(), goods = new ArrayList<>(), orders = new ArrayList<>(),
            profits = new ArrayList<>(), tasks = new ArrayList<>(), withdrawals = new ArrayList<>(),
            messages = new ArrayList<>();
    final Map<String, Long> tokens = new HashMap<>();          // access token -> user id
    final Map<String, String[]> sms = new HashMap<>();         // phone|purpose -> {code, expiry, sent at}
    final Map<String, String> smsLog = new HashMap<>();        // phone -> last code sent
    final Map<Long, List<Long>> favorites = new HashMap<>();   // user id -> goods ids, newest first
    final Map<String, Integer> searches = new HashMap<>();     // keyword -> times searched
    final Map<String, String[]> uploads = new HashMap<>();     // file -> {user id, signature}
    final Map<String, byte[]> files = new HashMap<>();         // uploaded and generated files
    final Set<String> pushTokens = new HashSet<>();
    String base = "";
    long messageSeq;

    Backend(String seedJson) {
        seed = JsonParser.parseString(seedJson).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            JsonObject inviter = user(n(u, "inviter_id"));
            u.addProperty("grand_inviter_id", inviter == null ? 0 : n(inviter, "inviter_id"));
            users.add(fillUser(u, ago(n(u, "mins"))));
            u.remove("mins");
        }
        for (JsonElement e : seed.getAsJsonArray("goods")) {
            JsonObject g = e.getAsJsonObject();
            long id = n(g, "id");
            boolean jd = n(g, "platform_id") == 200;
            String out = String.valueOf((jd ? 100_000_000L : 600_000_000_000L) + id * 7919);
            g.addProperty("out_id", out);
            g.addProperty("union_id", (jd ? "jd" : "tb") + out);
            g.addProperty("thumbnail", "{base}/img/goods" + id + ".png");
            g.addProperty("link", jd ? "https://item.jd.com/" + out + ".html" : "https://item.taobao.com/item.htm?id=" + out);
            g.addProperty("share", n(g, "commission") / 2);
            g.addProperty("profit", n(g, "commission"));
            long off = n(g, "coupon");
            g.add("coupon", off <= 0 ? JsonNull.INSTANCE : obj("break", off, "url", jd
                    ? "https://coupon.m.jd.com/coupons/show.action?key=" + out
                    : "https://uland.taobao.com/coupon/edetail?itemId=" + out));
            goods.add(g);
        }
        JsonArray hot = seed.getAsJsonArray("hot");
        for (int i = 0; i < hot.size(); i++) {
            searches.put(hot.get(i).getAsString(), 100 - i);
        }
        for (JsonElement e : seed.getAsJsonArray("orders")) {
            addOrder(e.getAsJsonObject());
        }
        for (JsonElement e : seed.getAsJsonArray("messages")) {
            JsonObject m = e.getAsJsonObject();
            message(n(m, "uid"), (int) n(m, "type"), s(m, "title"), s(m, "message"), s(m, "link"), ago(n(m, "mins")));
        }
        for (JsonElement e : seed.getAsJsonArray("withdrawals")) {
            JsonObject w = e.getAsJsonObject();
            withdrawals.add(obj("uid", n(w, "uid"), "amount", n(w, "amount"), "status", n(w, "status"),
                    "created_at", ago(n(w, "mins")), "t", System.currentTimeMillis() - n(w, "mins") * 60_000));
        }
    }

    synchronized String lastSmsCode(String phone) {
        return smsLog.get(phone);
    }

    synchronized Reply handle(String method, String path, Map<String, String> p, String token, byte[] body) {
        if (path.startsWith("/img/")) {
            return new Reply(200, "image/png", files.computeIfAbsent(path, this::image));
        } else if (path.startsWith("/files/")) {
            byte[] file = files.get(path.substring(7));
            return file == null ? text(404, "text/plain", "not found") : new Reply(200, "image/png", file);
        } else if (path.startsWith("/upload/")) {
            String name = path.substring(8);
            String[] up = uploads.get(name);
            if (!("PUT".equals(method) || "POST".equals(method)) || up == null || !up[1].equals(p.get("sig"))
                    || files.containsKey(name) || body.length == 0) {
                return text(403, "text/plain", "bad upload");
            }
            files.put(name, body);
            System.out.println("[stand-in] stored upload " + name + " (" + body.length + " bytes)");
            return text(200, "text/plain", "ok");
        } else if (path.startsWith("/pages/") || path.equals("/api/alibaba/authorized")) {
            return text(200, "text/html; charset=utf-8", html(path, p));
        }
        JsonObject reply;
        try {
            payOut();
            Long uid = token == null ? null : tokens.get(token);
            JsonObject me = uid == null ? null : user(uid);
            if (me == null && NEED_USER.matcher(path).matches()) {
                throw new Fail(401, "请先登录");
            }
            JsonElement data = api(path, p, me);
            reply = obj("state", 200, "message", "ok", "msg", "ok");
            if (data != null) {
                reply.add("data", data);
            }
        } catch (Fail f) {
            if (f.state == 404) {
                return text(404, "text/plain", "no such path");
            }
            reply = obj("state", f.state, "message", f.getMessage(), "msg", f.getMessage());
        } catch (RuntimeException e) {
            System.out.println("[stand-in] bad request: " + e);
            reply = obj("state", 400, "message", "参数错误", "msg", "参数错误");
        }
        System.out.println("[stand-in] " + method + " " + path + " " + p + " -> " + reply.get("state"));
        return text(200, "application/json; charset=utf-8", GSON.toJson(reply).replace("{base}", base));
    }

    private JsonElement api(String path, Map<String, String> p, JsonObject me) {
        final long uid = me == null ? 0 : n(me, "id");
        switch (path) {
            case "/api/phone/code": {
                String phone = need(p, "phone"), purpose = need(p, "for"), key = phone + "|" + purpose;
                long now = System.currentTimeMillis();
                if (!phone.matches("1\\d{10}")) throw fail("手机号格式不正确");
                if (!purpose.equals("signin") && !purpose.equals("signup")) throw fail("参数for不正确");
                if (purpose.equals("signup") && byPhone(phone) != null) throw fail("该手机号已注册，请直接登录");
                if (sms.containsKey(key) && now - Long.parseLong(sms.get(key)[2]) < SMS_INTERVAL) {
                    throw fail("验证码发送太频繁，请稍后再试");
                }
                String code = String.format("%06d", RANDOM.nextInt(1_000_000));
                sms.put(key, new String[]{code, String.valueOf(now + SMS_TTL), String.valueOf(now)});
                smsLog.put(phone, code);
                System.out.println("[stand-in SMS] to " + phone + " (" + purpose + "): 验证码 " + code);
                return null;
            }
            case "/api/phone/signin": {
                String phone = need(p, "phone"), device = need(p, "device");
                useCode(phone, "signin", need(p, "code"));
                JsonObject u = byPhone(phone);
                if (u == null) throw new Fail(402, "该手机号尚未注册");
                return account(u, issue(u, device));
            }
            case "/api/phone/signup": {
                String phone = need(p, "phone"), device = need(p, "device"), invitation = p.get("invitation");
                if (byPhone(phone) != null) throw fail("该手机号已注册");
                useCode(phone, "signup", need(p, "code"));
                JsonObject inviter = invitation == null ? null : findUser(invitation);
                if (invitation != null && inviter == null) throw fail("邀请人不存在");
                JsonObject u = obj("id", users.stream().mapToLong(x -> n(x, "id")).max().orElse(0) + 1,
                        "nick", "用户" + phone.substring(7), "phone", phone, "code", newCode(),
                        "inviter_id", inviter == null ? 0 : n(inviter, "id"),
                        "grand_inviter_id", inviter == null ? 0 : n(inviter, "inviter_id"));
                users.add(fillUser(u, now()));
                message(n(u, "id"), 2, "欢迎加入", "注册成功，邀请好友一起省钱赚钱吧", "", now());
                return account(u, issue(u, device));
            }
            case "/api/wechat/signin": {
                String code = need(p, "code"), device = need(p, "device");
                JsonObject u = byWechat(code);
                if (u == null) throw new Fail(402, "该微信尚未绑定账号");
                return account(u, issue(u, device));
            }
            case "/api/wechat/bind": {
                String code = need(p, "code");
                JsonObject other = byWechat(code);
                if (other != null && other != me) throw fail("该微信已绑定其他账号");
                JsonObject wechat = obj("openid", code, "nick", "微信用户" + code.substring(Math.max(0, code.length() - 4)), "avatar", "");
                me.add("wechat", wechat);
                touch(me);
                return wechat;
            }
            case "/api/invitation/query": {
                JsonObject u = findUser(need(p, "identification"));
                if (u == null) throw fail("邀请码不存在");
                return obj("name", s(u, "nick"), "avatar", s(u, "avatar"));
            }
            case "/api/account/detail": {
                JsonObject a = account(me, null);
                a.addProperty("grandfans", users.stream().filter(u -> n(u, "grand_inviter_id") == uid).count());
                a.add("profit", obj("estimate", periods(uid, 0), "settled", periods(uid, 1)));
                return a;
            }
            case "/api/cossign/avatar": {
                String file = "avatar-" + uid + "-" + (uploads.size() + 1) + ".png", sig = randomHex(16);
                uploads.put(file, new String[]{String.valueOf(uid), sig});
                return obj("signed", base + "/upload/" + file + "?sig=" + sig, "url", base + "/files/" + file);
            }
            case "/api/account/setavatar": {
                String avatar = need(p, "avatar"), file = avatar.substring(avatar.lastIndexOf('/') + 1);
                String[] up = uploads.get(file);
                if (up == null || !up[0].equals(String.valueOf(uid)) || !files.containsKey(file)) throw fail("头像未上传");
                me.addProperty("avatar", avatar);
                return touch(me);
            }
            case "/api/account/setgender": {
                int gender = Integer.parseInt(need(p, "gender"));
                if (gender < 0 || gender > 2) throw fail("性别不正确");
                me.addProperty("gender", gender);
                return touch(me);
            }
            case "/api/account/setpregnancy": {
                int stage = Integer.parseInt(need(p, "pregnancy"));
                String baby = need(p, "baby");
                if (stage < 0 || stage > 3 || !JsonParser.parseString(baby).isJsonObject()) throw fail("状态不正确");
                me.addProperty("pregnancy", stage);
                me.addProperty("baby", baby);
                touch(me);
                return obj("pregnancy", stage);
            }
            case "/api/push/android": {
                String push = need(p, "token");
                pushTokens.add(push);
                if (me != null) me.addProperty("push_token", push);
                return null;
            }
            case "/api/home/indexV2":
                return obj("classifications", seed.get("classifications"), "subjects", seed.get("subjects"),
                        "banners", seed.get("banners"));
            case "/api/home/recommend":
            case "/api/hot/tmall":
            case "/api/hot/jingdong": {
                long platform = path.endsWith("tmall") ? 110 : path.endsWith("jingdong") ? 200 : 0;
                return arr(page(goods(g -> platform == 0 || n(g, "platform_id") == platform).stream()
                        .map(g -> recommend(g, uid)).collect(Collectors.toList()), p, PAGE));
            }
            case "/api/home/classification/goods": {
                long cid = Long.parseLong(need(p, "id"));
                need(p, "order");
                return obj("goods", arr(page(sorted(goods(g -> cid == 0 || n(g, "cid") == cid), p), p, SMALL_PAGE)));
            }
            case "/api/subject/goods": {
                JsonPrimitive sid = new JsonPrimitive(Long.parseLong(need(p, "subject_id")));
                long cid = p.get("category_id") == null ? 0 : Long.parseLong(p.get("category_id"));
                return obj("list", arr(page(goods(g -> g.getAsJsonArray("sids").contains(sid)
                        && (cid == 0 || n(g, "cid") == cid)), p, SMALL_PAGE)));
            }
            case "/api/hot/all": {
                need(p, "order");
                List<JsonObject> hot = goods(g -> !"1".equals(p.get("coupon")) || off(g) > 0);
                hot.sort(Comparator.comparingLong(g -> -n(g, "sold")));
                return arr(page(sorted(hot, p), p, SMALL_PAGE));
            }
            case "/api/search/taobao":
            case "/api/search/jingdong": {
                String keyword = need(p, "keyword").trim().toLowerCase();
                need(p, "order");
                boolean jd = path.endsWith("jingdong");
                List<JsonObject> found = sorted(goods(g -> (n(g, "platform_id") == 200) == jd
                        && (s(g, "name") + " " + s(g, "shopname")).toLowerCase().contains(keyword)
                        && (!"1".equals(p.get("coupon")) || off(g) > 0)), p);
                JsonObject data = obj("goods", arr(page(found, p, SMALL_PAGE)), "pagesize", SMALL_PAGE);
                if (!jd && "1".equals(p.getOrDefault("page", "1")) && !keyword.isEmpty()) {
                    searches.merge(keyword, 1, Integer::sum);
                }
                if (me != null && !searchedToday(uid)) {
                    tasks.add(obj("uid", uid, "reason", "每日搜索奖励", "note", "搜索「" + keyword + "」",
                            "settled", SEARCH_REWARD, "estimate", SEARCH_REWARD, "created_at", now()));
                    message(uid, 1, "收益通知", "每日搜索奖励 +" + yuan(SEARCH_REWARD) + "元", "", now());
                    data.add("profit", obj("reason", "每日搜索奖励", "settled", SEARCH_REWARD));
                }
                return data;
            }
            case "/api/search/hint": {
                String keyword = need(p, "keyword").toLowerCase();
                Set<String> hints = new LinkedHashSet<>(topSearches());
                goods.forEach(g -> hints.add(s(g, "name")));
                return values(hints.stream().filter(h -> h.toLowerCase().contains(keyword)).limit(10));
            }
            case "/api/search/hot":
                return values(topSearches().stream().limit(10));
            case "/api/goods/chain": {
                JsonObject g = goods(x -> s(x, "union_id").equals(need(p, "union_id"))).stream().findFirst()
                        .orElseThrow(() -> fail("商品不存在"));
                String coupon = p.get("coupon_url"), link = coupon == null || coupon.isEmpty() ? s(g, "link") : coupon;
                link += link.contains("?") ? "&" : "?";
                if (n(g, "platform_id") == 200) {
                    link += "unionId=1000" + uid;
                } else {
                    String relation = me.has("alibaba") && me.get("alibaba").isJsonObject() ? s(me.getAsJsonObject("alibaba"), "relation_id") : "";
                    if (relation.isEmpty()) throw fail("请先完成淘宝授权");
                    link += "relationId=" + relation;
                }
                System.out.println("[stand-in] click: user " + uid + " goods " + n(g, "id"));
                return obj("longurl", link);
            }
            case "/api/chain/taobao":
                return null;
            case "/api/favorite/goods/all":
                return arr(favs(uid).stream().map(this::goodsById).collect(Collectors.toList()));
            case "/api/favorite/goods/append": {
                String id = p.get("goods_id"), union = need(p, "union_id");
                JsonObject g = goods(x -> id != null ? String.valueOf(n(x, "id")).equals(id) : s(x, "union_id").equals(union))
                        .stream().findFirst().orElseThrow(() -> fail("商品不存在"));
                if (!favs(uid).contains(n(g, "id"))) favs(uid).add(0, n(g, "id"));
                return null;
            }
            case "/api/favorite/goods/remove": {
                Set<String> ids = new HashSet<>(Arrays.asList(p.getOrDefault("goods_id", "").split(",")));
                favs(uid).removeIf(id -> ids.contains(String.valueOf(id)) || s(goodsById(id), "union_id").equals(p.get("union_id")));
                return null;
            }
            case "/api/favorite/goods/sync":
                if (me != null) favs(uid).removeIf(id -> goodsById(id) == null);
                return null;
            case "/api/task/index":
                return obj("profit", obj("estimate", obj("today", sum(uid, 0, today()), "total", sum(uid, 0, ""))),
                        "tasks", arr(List.of(obj("name", "每日搜索", "reward", SEARCH_REWARD, "done", searchedToday(uid)))));
            case "/api/task/all": {
                List<JsonObject> mine = newest(tasks, t -> n(t, "uid") == uid);
                return obj("tasks", arr(page(mine, p, PAGE)), "pagesize", PAGE,
                        "profit", mine.stream().mapToLong(t -> n(t, "settled")).sum());
            }
            case "/api/message/income":
                return arr(newest(profits, x -> true).stream().limit(15).map(x -> obj("avatar", s(user(n(x, "uid")), "avatar"),
                        "nick", s(user(n(x, "uid")), "nick"), "message", "获得返利¥" + yuan(n(x, "amount"))))
                        .collect(Collectors.toList()));
            case "/api/message/economize":
                return obj("messages", arr(newest(orders, x -> true).stream().limit(20).map(o -> {
                    JsonObject u = user(n(o, "user")), g = goodsById(n(o, "goods"));
                    return obj("avatar", s(u, "avatar"), "nick", s(u, "nick"), "goods", s(g, "name"), "price", n(g, "price"),
                            "promote", n(g, "promote"), "coupon", off(g), "created_at", s(o, "created_at"));
                }).collect(Collectors.toList())), "total", orders.stream()
                        .mapToLong(o -> n(goodsById(n(o, "goods")), "price") - n(goodsById(n(o, "goods")), "promote")).sum());
            case "/api/message/sync": {
                String from = p.getOrDefault("from", "");
                List<JsonObject> mine = messages.stream().filter(m -> n(m, "uid") == 0 || n(m, "uid") == uid)
                        .collect(Collectors.toList());
                String latest = mine.stream().map(m -> s(m, "created_at")).max(String::compareTo)
                        .orElse(from.isEmpty() ? now() : from);
                return obj("messages", arr(mine.stream().filter(m -> s(m, "created_at").compareTo(from) > 0)
                        .sorted(Comparator.comparing(m -> s(m, "created_at"))).collect(Collectors.toList())), "latest", latest);
            }
            case "/api/rank/week":
            case "/api/rank/all": {
                String since = path.endsWith("week") ? LocalDateTime.now().with(DayOfWeek.MONDAY).toLocalDate() + " 00:00:00" : "";
                Map<Long, Long> earned = new HashMap<>();
                profits.stream().filter(x -> s(x, "created_at").compareTo(since) >= 0)
                        .forEach(x -> earned.merge(n(x, "uid"), n(x, "amount"), Long::sum));
                long mine = earned.getOrDefault(uid, 0L);
                long below = users.stream().filter(u -> earned.getOrDefault(n(u, "id"), 0L) < mine).count();
                return obj("rank", obj("commission", mine, "position", me == null ? 0 : below * 100 / users.size(), "action", ""),
                        "list", arr(users.stream().filter(u -> earned.containsKey(n(u, "id")))
                                .sorted(Comparator.comparingLong(u -> -earned.get(n(u, "id")))).limit(50)
                                .map(u -> obj("id", n(u, "id"), "nick", s(u, "nick"), "avatar", s(u, "avatar"),
                                        "fans", fans(n(u, "id")), "commission", earned.get(n(u, "id"))))
                                .collect(Collectors.toList())));
            }
            case "/api/poster/all":
                return obj("posters", seed.get("posters"), "qrcode", base + "/pages/invite.html?code=" + s(me, "code"),
                        "code", s(me, "code"), "rule", seed.get("rule"), "header", "");
            case "/api/invitee/children":
            case "/api/invitee/grandson":
            case "/api/invitee/today":
            case "/api/invitee/month":
            case "/api/invitee/last": {
                String key = path.endsWith("grandson") ? "grand_inviter_id" : "inviter_id";
                String since = path.endsWith("today") ? today() : path.endsWith("month") ? YearMonth.now().toString()
                        : path.endsWith("last") ? YearMonth.now().minusMonths(1).toString() : "";
                List<JsonObject> fans = newest(users, u -> n(u, key) == uid && s(u, "created_at").startsWith(since));
                return obj("pagesize", PAGE, "invitees", arr(page(fans, p, PAGE).stream().map(u -> obj("id", n(u, "id"),
                        "nick", s(u, "nick"), "avatar", s(u, "avatar"), "created_at", s(u, "created_at"),
                        "contributed", profits.stream().filter(x -> n(x, "uid") == uid && n(x, "from") == n(u, "id"))
                                .mapToLong(x -> n(x, "amount")).sum())).collect(Collectors.toList())));
            }
            case "/api/invitee/total":
                return obj("children", fans(uid), "grandson", users.stream().filter(u -> n(u, "grand_inviter_id") == uid).count());
            case "/api/profit/all":
            case "/api/profit/today":
            case "/api/profit/month": {
                int type = Integer.parseInt(need(p, "type"));
                String since = path.endsWith("today") ? today() : path.endsWith("month")
                        ? String.format("%s-%02d", need(p, "year"), Integer.parseInt(need(p, "month"))) : "";
                List<JsonObject> list = newest(profits, x -> n(x, "uid") == uid && n(x, "settled") == type
                        && s(x, "created_at").startsWith(since));
                return obj("pagesize", PAGE, "total", obj("estimate", sum(uid, 0, since), "settled", sum(uid, 1, since)),
                        "profits", arr(page(list, p, PAGE).stream().map(x -> {
                            JsonObject c = user(n(x, "from"));
                            return obj("contributor", obj("id", n(c, "id"), "nick", s(c, "nick"), "avatar", s(c, "avatar")),
                                    "contributed", n(x, "amount"), "created_at", s(x, "created_at"));
                        }).collect(Collectors.toList())));
            }
            case "/api/wallet/balance":
                return obj("balance", balance(uid), "income", income(uid), "outcome", withdrawn(uid, 1));
            case "/api/wallet/withdraw": {
                long amount = Long.parseLong(need(p, "amount"));
                if (amount < 100) throw fail("提现金额不能少于1元");
                if (amount > 2_000_000) throw fail("单次提现不能超过20000元");
                if (amount > balance(uid)) throw fail("可提现余额不足");
                withdrawals.add(obj("uid", uid, "amount", amount, "status", 0, "created_at", now(), "t", System.currentTimeMillis()));
                message(uid, 2, "提现申请已提交", "提现¥" + yuan(amount) + "正在审核", "", now());
                return null;
            }
            case "/api/withdraw/history":
                return obj("list", arr(newest(withdrawals, w -> n(w, "uid") == uid).stream().map(w -> obj("amount", n(w, "amount"),
                        "created_at", s(w, "created_at"), "status", n(w, "status"))).collect(Collectors.toList())));
            case "/api/alibaba/bind": {
                String openId = need(p, "openId");
                taobaoFree(me, "open_id", openId);
                me.add("alibaba", obj("nick", p.getOrDefault("nick", ""), "avatar", p.getOrDefault("avatar", ""),
                        "open_id", openId, "relation_id", null));
                return touch(me);
            }
            case "/api/alibaba/record": {
                String relation = String.valueOf(2_000_000_000L + Math.floorMod(need(p, "code").hashCode(), 100_000_000));
                taobaoFree(me, "relation_id", relation);
                if (!me.has("alibaba")) me.add("alibaba", obj("nick", "", "relation_id", null));
                me.getAsJsonObject("alibaba").addProperty("relation_id", relation);
                return touch(me);
            }
            default:
                throw new Fail(404, "no such path");
        }
    }

    // ---- state helpers ----

    private JsonObject fillUser(JsonObject u, String createdAt) {
        for (String key : new String[]{"avatar", "phone", "email"}) {
            if (!u.has(key)) u.addProperty(key, "");
        }
        for (String key : new String[]{"gender", "pregnancy", "level", "type"}) {
            if (!u.has(key)) u.addProperty(key, 0);
        }
        u.addProperty("name", s(u, "nick"));
        u.addProperty("status", 1);
        u.addProperty("created_at", createdAt);
        u.addProperty("updated_at", createdAt);
        return u;
    }

    private JsonObject account(JsonObject u, String token) {
        JsonObject a = u.deepCopy();
        a.remove("baby");
        a.remove("push_token");
        a.addProperty("fans", fans(n(u, "id")));
        for (String key : new String[]{"wechat", "alibaba"}) {
            if (!a.has(key)) a.add(key, JsonNull.INSTANCE);
        }
        if (token != null) a.addProperty("access_token", token);
        return a;
    }

    private String issue(JsonObject u, String device) {
        String token = randomHex(32);
        tokens.put(token, n(u, "id"));
        System.out.println("[stand-in] user " + n(u, "id") + " signed in on device " + device);
        return token;
    }

    private void useCode(String phone, String purpose, String code) {
        String[] sent = sms.get(phone + "|" + purpose);
        if (sent == null || !sent[0].equals(code) || Long.parseLong(sent[1]) < System.currentTimeMillis()) {
            throw fail("验证码错误或已过期");
        }
        sent[0] = "";   // one use only; the send time still limits the next request
    }

    private String newCode() {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 8; i++) sb.append(chars.charAt(RANDOM.nextInt(chars.length())));
            code = sb.toString();
        } while (findUser(code) != null);
        return code;
    }

    /** An order credits the buyer its commission, the inviter 20% and the grand inviter 10% of it. */
    private void addOrder(JsonObject o) {
        String at = ago(n(o, "mins"));
        o.addProperty("created_at", at);
        orders.add(o);
        JsonObject buyer = user(n(o, "user"));
        long commission = n(goodsById(n(o, "goods")), "commission");
        long[][] credits = {{n(buyer, "id"), commission}, {n(buyer, "inviter_id"), commission / 5},
                {n(buyer, "grand_inviter_id"), commission / 10}};
        for (long[] c : credits) {
            if (c[0] > 0) profits.add(obj("uid", c[0], "from", n(buyer, "id"), "amount", c[1], "settled", n(o, "settled"), "created_at", at));
        }
    }

    private void message(long uid, int type, String title, String text, String link, String at) {
        messages.add(obj("id", ++messageSeq, "uid", uid, "type", type, "title", title, "message", text,
                "icon", "", "link", link, "created_at", at));
    }

    /** Pending withdrawals are paid to the bound WeChat after a delay; without one they fail and the money returns. */
    private void payOut() {
        for (JsonObject w : withdrawals) {
            if (n(w, "status") == 0 && n(w, "t") < System.currentTimeMillis() - PAYOUT_DELAY) {
                JsonObject u = user(n(w, "uid"));
                boolean paid = u.has("wechat") && u.get("wechat").isJsonObject();
                w.addProperty("status", paid ? 1 : 2);
                message(n(u, "id"), 2, paid ? "提现成功" : "提现失败", "提现¥" + yuan(n(w, "amount"))
                        + (paid ? "已转入微信" : "未能转出（未绑定微信），已退回余额"), "", now());
            }
        }
    }

    private void taobaoFree(JsonObject me, String key, String value) {
        if (users.stream().anyMatch(u -> u != me && u.has("alibaba") && s(u.getAsJsonObject("alibaba"), key).equals(value))) {
            throw fail("该淘宝账号已绑定其他用户");
        }
    }

    private JsonElement touch(JsonObject u) {
        u.addProperty("updated_at", now());
        return null;
    }

    private JsonObject user(long id) {
        return users.stream().filter(u -> n(u, "id") == id).findFirst().orElse(null);
    }

    private JsonObject byPhone(String phone) {
        return users.stream().filter(u -> s(u, "phone").equals(phone)).findFirst().orElse(null);
    }

    private JsonObject byWechat(String openid) {
        return users.stream().filter(u -> u.has("wechat") && u.get("wechat").isJsonObject()
                && s(u.getAsJsonObject("wechat"), "openid").equals(openid)).findFirst().orElse(null);
    }

    /** An inviter by invite code, id or phone. */
    private JsonObject findUser(String identification) {
        return users.stream().filter(u -> s(u, "code").equalsIgnoreCase(identification)
                || String.valueOf(n(u, "id")).equals(identification) || s(u, "phone").equals(identification))
                .findFirst().orElse(null);
    }

    private long fans(long uid) {
        return users.stream().filter(u -> n(u, "inviter_id") == uid).count();
    }

    private List<JsonObject> goods(Predicate<JsonObject> filter) {
        return goods.stream().filter(filter).collect(Collectors.toList());
    }

    private JsonObject goodsById(long id) {
        return goods.stream().filter(g -> n(g, "id") == id).findFirst().orElse(null);
    }

    private List<Long> favs(long uid) {
        return favorites.computeIfAbsent(uid, k -> new ArrayList<>());
    }

    private JsonObject recommend(JsonObject g, long uid) {
        long id = n(g, "id");
        JsonObject r = g.deepCopy();
        r.addProperty("favorited", favs(uid).contains(id));
        r.addProperty("favorites", favorites.values().stream().filter(f -> f.contains(id)).count());
        r.add("banners", arr(List.of(new JsonPrimitive(s(g, "thumbnail")), new JsonPrimitive("{base}/img/goods" + id + "b.png"))));
        r.add("shop", obj("name", s(g, "shopname"), "out_id", "shop" + id, "platform_id", n(g, "platform_id")));
        return r;
    }

    /** sortby price sorts by the price paid, sales by sold; order applies to that key; no sortby keeps the list's order. */
    private static List<JsonObject> sorted(List<JsonObject> list, Map<String, String> p) {
        String key = "price".equals(p.get("sortby")) ? "promote" : "sales".equals(p.get("sortby")) ? "sold" : null;
        if (key != null) {
            Comparator<JsonObject> by = Comparator.comparingLong(g -> n(g, key));
            list.sort("desc".equals(p.get("order")) ? by.reversed() : by);
        }
        return list;
    }

    private static long off(JsonObject g) {
        return g.get("coupon").isJsonObject() ? n(g.getAsJsonObject("coupon"), "break") : 0;
    }

    private boolean searchedToday(long uid) {
        return tasks.stream().anyMatch(t -> n(t, "uid") == uid && s(t, "created_at").startsWith(today()));
    }

    private List<String> topSearches() {
        return searches.entrySet().stream().sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .map(Map.Entry::getKey).collect(Collectors.toList());
    }

    private long sum(long uid, int settled, String since) {
        return profits.stream().filter(x -> n(x, "uid") == uid && n(x, "settled") == settled
                && s(x, "created_at").startsWith(since)).mapToLong(x -> n(x, "amount")).sum();
    }

    private JsonObject periods(long uid, int settled) {
        return obj("today", sum(uid, settled, today()), "month", sum(uid, settled, YearMonth.now().toString()),
                "total", sum(uid, settled, ""));
    }

    private long income(long uid) {
        return sum(uid, 1, "") + tasks.stream().filter(t -> n(t, "uid") == uid).mapToLong(t -> n(t, "settled")).sum();
    }

    private long withdrawn(long uid, int status) {
        return withdrawals.stream().filter(w -> n(w, "uid") == uid && n(w, "status") == status).mapToLong(w -> n(w, "amount")).sum();
    }

    private long balance(long uid) {
        return income(uid) - withdrawn(uid, 0) - withdrawn(uid, 1);
    }

    // ---- pages and images ----

    private String html(String path, Map<String, String> p) {
        String body;
        if (path.equals("/pages/oauth/taobao/redirect.html")) {
            body = "<a href=\"https://www.rebate-shop.example/api/alibaba/authorized?code=tb" + randomHex(8) + "\">授权淘宝</a>";
        } else if (path.equals("/pages/invite.html")) {
            body = "邀请码 " + p.getOrDefault("code", "");
        } else {
            body = path.startsWith("/api/") ? "授权完成" : path;
        }
        return "<html><head><meta charset=\"utf-8\"></head><body>" + body + "</body></html>";
    }

    /** A solid placeholder PNG; a name ending in _WxH gives its size (default 300x300). */
    private byte[] image(String path) {
        Matcher size = Pattern.compile("_(\\d+)x(\\d+)\\.png$").matcher(path);
        BufferedImage img = size.find() ? new BufferedImage(Integer.parseInt(size.group(1)), Integer.parseInt(size.group(2)),
                BufferedImage.TYPE_INT_RGB) : new BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(new Color(0x404040 | (path.hashCode() & 0xbfbfbf)));
        g.fillRect(0, 0, img.getWidth(), img.getHeight());
        g.setColor(Color.WHITE);
        g.drawString(path.substring(5), 10, img.getHeight() / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(img, "png", out);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return out.toByteArray();
    }

    // ---- small helpers ----

    static Fail fail(String message) {
        return new Fail(400, message);
    }

    static String need(Map<String, String> p, String key) {
        String v = p.get(key);
        if (v == null || v.isEmpty()) throw fail("缺少参数" + key);
        return v;
    }

    static <T> List<T> page(List<T> list, Map<String, String> p, int size) {
        int from = Math.min(list.size(), (Math.max(1, Integer.parseInt(p.getOrDefault("page", "1"))) - 1) * size);
        return list.subList(from, Math.min(list.size(), from + size));
    }

    static List<JsonObject> newest(List<JsonObject> list, Predicate<JsonObject> filter) {
        List<JsonObject> out = list.stream().filter(filter).collect(Collectors.toList());
        out.sort(Comparator.comparing((JsonObject x) -> s(x, "created_at")).reversed());
        return out;
    }

    static JsonArray values(java.util.stream.Stream<String> words) {
        return arr(words.map(w -> obj("value", w)).collect(Collectors.toList()));
    }

    static JsonArray arr(Collection<? extends JsonElement> items) {
        JsonArray a = new JsonArray();
        items.forEach(a::add);
        return a;
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.add((String) kv[i], v == null ? JsonNull.INSTANCE : v instanceof JsonElement ? (JsonElement) v
                    : v instanceof Number ? new JsonPrimitive((Number) v) : v instanceof Boolean
                    ? new JsonPrimitive((Boolean) v) : new JsonPrimitive(v.toString()));
        }
        return o;
    }

    static String s(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    static long n(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? 0 : o.get(key).getAsLong();
    }

    static String yuan(long cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    static String now() {
        return LocalDateTime.now().format(FMT);
    }

    static String today() {
        return now().substring(0, 10);
    }

    static String ago(long minutes) {
        return LocalDateTime.now().minusMinutes(minutes).format(FMT);
    }

    static String randomHex(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    private static Reply text(int code, String type, String body) {
        return new Reply(code, type, body.getBytes(StandardCharsets.UTF_8));
    }
}
