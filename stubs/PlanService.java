/*
 * Stand-in for the app's plan service, not the real server: a small HTTP server on 127.0.0.1 that
 * the tests and the start command run, with its state in memory. It answers the operations that
 * Cloud and JournalJob send to <address>/<operation>: "account"
 * (sign-in, creation with an invite, first-login activation), "sync" (plans with owner and version,
 * reviewer tickets, grants, logout), "journal" (entries and their photos), and plain stand-ins for
 * plan-image reading (vision-status, scan, parse with job polling, validate-draft), whose rules are
 * computed from the image bytes sent and are no real recognition. The teacher's workbench is
 * reduced to the methods teacher, student, invite, review, returnDraft, approve and grant. Errors
 * come back with a non-200 status and a "detail" text.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanService {
    static class Refusal extends Exception {
        final int status;
        Refusal(int status, String detail) { super(detail); this.status = status; }
    }

    static class Account {
        final String kind, mentor; String password; boolean active;
        Account(String kind, String password, String mentor, boolean active) {
            this.kind = kind; this.password = password; this.mentor = mentor; this.active = active;
        }
    }

    /** One owner's cloud space: the saved plan and its version, and an open or returned draft. */
    static class Space {
        Object plan = JSONObject.NULL, draft = JSONObject.NULL;
        int version; String editor = "", reviewer = "", ticket = "", note = "";
    }

    final HttpServer server;
    final Map<String, Account> accounts = new HashMap<>();
    final Map<String, String> tokens = new HashMap<>(), invites = new HashMap<>();
    final Map<String, Space> spaces = new HashMap<>();
    /** Grants as owner, guest, role ("edit" or "read") and share ("1" or "0"). */
    final List<String[]> grants = new ArrayList<>();
    /** Journal entries by owner/entry id and stored photo bytes by owner/photo id. */
    public final Map<String, JSONObject> entries = new HashMap<>();
    public final Map<String, byte[]> photos = new HashMap<>();
    final Map<String, JSONObject> jobs = new HashMap<>();
    /** The outside model that vision-status names; empty when none is available. */
    public String vision = "";

    public PlanService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The address for the friends.service setting. */
    public String address() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/"; }

    public void stop() { server.stop(0); }

    public synchronized void teacher(String name, String password) { accounts.put(name, new Account("teacher", password, "", true)); }

    /** A student account with a first-login code, to be replaced at activation. */
    public synchronized void student(String name, String loginCode, String mentor) {
        accounts.put(name, new Account("student", loginCode, mentor, false));
    }

    public synchronized void invite(String code, String mentor) { invites.put(code, mentor); }

    /** Turns on a teacher's review of the owner's plan changes. */
    public synchronized void review(String owner, String teacher) { space(owner).reviewer = teacher; }

    /** The reviewer sends the open draft back: the ticket closes, and the note and draft stay for the student. */
    public synchronized void returnDraft(String owner, String note) { Space space = space(owner); space.ticket = ""; space.note = note; }

    /** The reviewer approves the open draft: it becomes the saved plan at the next version, and the ticket closes. */
    public synchronized void approve(String owner) {
        Space space = space(owner);
        space.plan = space.draft; space.version++; space.editor = space.reviewer;
        space.draft = JSONObject.NULL; space.ticket = ""; space.note = "";
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200; JSONObject reply;
        try {
            String operation = exchange.getRequestURI().getPath().substring("/api/".length());
            JSONObject in = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            synchronized (this) {
                if (operation.equals("account")) reply = account(in);
                else {
                    String token = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "");
                    String user = tokens.get(token);
                    if (user == null) throw new Refusal(401, "登录已过期，请重新登录");
                    reply = switch (operation) {
                        case "sync" -> sync(user, token, in);
                        case "journal" -> journal(user, in);
                        case "vision-status" -> new JSONObject().put("available", !vision.isEmpty()).put("provider", vision);
                        case "scan" -> scan(in.getString("image"));
                        case "parse" -> parse(in);
                        case "validate-draft" -> validate(in);
                        default -> throw new Refusal(404, "未知操作");
                    };
                }
            }
        } catch (Refusal refusal) {
            status = refusal.status; reply = detail(refusal.getMessage());
        } catch (Exception invalid) {
            status = 400; reply = detail("请求格式错误：" + invalid.getMessage());
        }
        byte[] out = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
    }

    static JSONObject detail(String text) {
        try { return new JSONObject().put("detail", text); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }

    Space space(String owner) { return spaces.computeIfAbsent(owner, key -> new Space()); }

    JSONObject session(String name, Account account) throws Exception {
        String token = UUID.randomUUID().toString(); tokens.put(token, name);
        return new JSONObject().put("token", token).put("kind", account.kind);
    }

    JSONObject account(JSONObject in) throws Exception {
        String name = in.getString("name"), password = in.getString("password");
        if (in.optBoolean("register")) {
            if (accounts.containsKey(name)) throw new Refusal(409, "账号已存在");
            String mentor = invites.remove(in.optString("invite"));
            if (mentor == null) throw new Refusal(403, "邀请码无效或已使用");
            accounts.put(name, new Account("student", password, mentor, true));
        }
        Account account = accounts.get(name);
        if (account == null || !account.password.equals(password)) throw new Refusal(401, "账号或密码错误");
        if (in.has("newPassword")) {
            if (account.active) throw new Refusal(409, "账号已激活，请使用自己的密码");
            account.password = in.getString("newPassword"); account.active = true;
            if (in.optBoolean("consent")) grant(name, account.mentor, "edit", true);
            return session(name, account).put("activated", true);
        }
        if (!account.active) return new JSONObject().put("activate", true).put("kind", account.kind).put("mentor", account.mentor);
        return session(name, account);
    }

    /** Also the workbench's grant, which can name any account as guest. */
    public synchronized void grant(String owner, String guest, String role, boolean share) {
        grants.removeIf(grant -> grant[0].equals(owner) && grant[1].equals(guest));
        if (!role.equals("none")) grants.add(new String[]{owner, guest, role, share ? "1" : "0"});
    }

    String role(String owner, String user) {
        if (owner.equals(user)) return "edit";
        for (String[] grant : grants) if (grant[0].equals(owner) && grant[1].equals(user)) return grant[2];
        return "";
    }

    JSONObject sync(String user, String token, JSONObject in) throws Exception {
        String owner = in.optString("owner", ""); if (owner.isEmpty()) owner = user;
        Space space = space(owner);
        switch (in.getString("op")) {
            case "get":
                if (role(owner, user).isEmpty()) throw new Refusal(403, "没有查看这份方案的权限");
                return new JSONObject().put("plan", space.plan).put("version", space.version).put("editor", space.editor)
                        .put("reviewer", space.reviewer).put("ticket", space.ticket).put("note", space.note).put("draft", space.draft);
            case "put":
                if (!in.optString("reviewer").isEmpty()) return submit(space, in);
                if (!role(owner, user).equals("edit")) throw new Refusal(403, "没有修改这份方案的权限");
                if (in.getInt("version") != space.version) throw new Refusal(409, "云端已有第 " + space.version + " 版，请重新领取后再保存");
                space.plan = in.getJSONObject("plan"); space.version++; space.editor = user;
                return new JSONObject().put("version", space.version);
            case "adopt":
                if (!space.reviewer.isEmpty()) return submit(space, in);
                if (in.getInt("version") != space.version) return new JSONObject().put("local", false);
                space.plan = in.getJSONObject("plan"); space.version++; space.editor = user;
                return new JSONObject().put("local", true).put("version", space.version);
            case "grant":
                String guest = in.getString("guest");
                Account teacher = accounts.get(guest);
                if (teacher == null || !teacher.kind.equals("teacher")) throw new Refusal(404, "没有这个老师账号");
                grant(user, guest, in.getString("role"), in.optBoolean("share"));
                return new JSONObject();
            case "list":
                JSONArray list = new JSONArray(), sharing = new JSONArray();
                for (String[] grant : grants) if (grant[0].equals(user) || grant[1].equals(user)) {
                    list.put(new JSONArray().put(grant[0]).put(grant[1]).put(grant[2]));
                    if (grant[3].equals("1")) sharing.put(new JSONArray().put(grant[0]).put(grant[1]));
                }
                return new JSONObject().put("grants", list).put("sharing", sharing);
            case "logout":
                tokens.remove(token);
                return new JSONObject();
            default: throw new Refusal(404, "未知操作");
        }
    }

    /** A draft for the reviewer: it opens a ticket and leaves the saved plan as it is. */
    JSONObject submit(Space space, JSONObject in) throws Exception {
        if (space.reviewer.isEmpty()) throw new Refusal(409, "审核已关闭，请刷新");
        space.draft = in.getJSONObject("plan"); space.note = ""; space.ticket = UUID.randomUUID().toString();
        return new JSONObject().put("pending", true).put("ticket", space.ticket);
    }

    JSONObject journal(String user, JSONObject in) throws Exception {
        if (in.getString("op").equals("entry")) {
            JSONObject entry = in.getJSONObject("entry"); JSONArray listed = entry.getJSONArray("photos"), need = new JSONArray();
            JSONObject before = entries.put(user + "/" + entry.getString("id"), entry);
            // Photos that the entry no longer names leave the stored photos.
            JSONArray dropped = before == null ? new JSONArray() : before.getJSONArray("photos");
            for (int i = 0; i < dropped.length(); i++)
                if (!listed.toString().contains("\"" + dropped.getString(i) + "\"")) photos.remove(user + "/" + dropped.getString(i));
            for (int i = 0; i < listed.length(); i++) if (!photos.containsKey(user + "/" + listed.getString(i))) need.put(listed.getString(i));
            return new JSONObject().put("need", need);
        }
        if (!in.getString("op").equals("upload")) throw new Refusal(404, "未知操作");
        JSONObject entry = entries.get(user + "/" + in.getString("item"));
        if (entry == null || !entry.getJSONArray("photos").toString().contains("\"" + in.getString("id") + "\""))
            throw new Refusal(404, "照片不属于已同步的记录");
        photos.put(user + "/" + in.getString("id"), Base64.getDecoder().decode(in.getString("image")));
        return new JSONObject();
    }

    /** Rules made from the image's bytes: one to three daily times, and a plan length, drawn from its digest. */
    static JSONArray rules(byte[] image) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-256").digest(image);
        JSONArray rules = new JSONArray(); String page = String.format("%02x%02x%02x", d[0], d[1], d[2]);
        for (int i = 0, n = 1 + (d[3] & 0xff) % 3; i < n; i++) {
            JSONObject drink = new JSONObject().put("key", "drink").put("title", "饮用")
                    .put("detail", "图 " + page + " 第 " + (i + 1) + " 行（" + image.length + " 字节）");
            rules.put(new JSONObject().put("key", "scan" + page + i).put("label", "第 " + (i + 1) + " 杯")
                    .put("time", String.format("%02d:%02d", 6 + (d[4 + i] & 0xff) % 16, (d[8 + i] & 0xff) % 4 * 15))
                    .put("parity", new String[]{"all", "odd", "even"}[(d[12 + i] & 0xff) % 3])
                    .put("from", 1).put("to", 7 + (d[16] & 0xff) % 22).put("actions", new JSONArray().put(drink)));
        }
        return rules;
    }

    JSONObject scan(String encoded) throws Exception {
        byte[] image = Base64.getDecoder().decode(encoded);
        JSONArray warnings = new JSONArray();
        if (image.length < 2000) warnings.put("图片较小，可能缺行");
        return new JSONObject().put("rules", rules(image)).put("warnings", warnings);
    }

    /** Background reading: the job is done by its first poll. */
    JSONObject parse(JSONObject in) throws Exception {
        if (in.has("job")) {
            JSONObject done = jobs.remove(in.getString("job"));
            if (done == null) throw new Refusal(404, "识别任务不存在或已取回");
            return done;
        }
        JSONArray images = in.getJSONArray("images"), rules = new JSONArray();
        for (int i = 0; i < images.length(); i++) {
            JSONArray page = rules(Base64.getDecoder().decode(images.getString(i)));
            for (int j = 0; j < page.length(); j++) rules.put(page.get(j));
        }
        String job = UUID.randomUUID().toString();
        jobs.put(job, new JSONObject().put("plan", new JSONObject().put("format", 1).put("rules", rules))
                .put("notes", vision + " 读出 " + images.length() + " 张图、" + rules.length() + " 个时段\n"));
        return new JSONObject().put("job", job);
    }

    JSONObject validate(JSONObject in) throws Exception {
        JSONArray counts = in.getJSONArray("counts"), rules = in.getJSONObject("plan").getJSONArray("rules");
        int sum = 0; for (int i = 0; i < counts.length(); i++) sum += counts.getInt(i);
        if (sum != rules.length()) throw new Refusal(422, "各页时段数与草稿不符");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            if (rule.getInt("from") > rule.getInt("to") || rule.getJSONArray("actions").length() == 0)
                throw new Refusal(422, "第 " + (i + 1) + " 个时段不完整");
        }
        return new JSONObject().put("plan", in.getJSONObject("plan")).put("notes", "已核对 " + counts.length() + " 页\n");
    }
}
