/*
 * Connects the app to a remote JSON service for sign-in, plan sharing with teachers, check-in sync
 * and turning table screenshots into plan drafts. Every network exchange goes through request,
 * which POSTs a JSON body and returns the parsed reply. Most UI actions wrap it in async, so the
 * work runs through home.task and the reply reaches a callback that opens the next dialog.
 * Signed-in state lives in the "account" preferences: get reads the token and name, and
 * Profiles.switchTo changes them on login and logout. Plans flow from fetch, upload or scan into
 * review, where the user edits the JSON in place before saving, adopting or applying it to
 * home.book.
 */
package dev.sellero.friends;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.InputType;
import android.util.Base64;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.time.LocalTime;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Optional account sync: JSON plans, opt-in check-ins, and reviewed vision drafts. */
class Cloud {
    /**
     * Background work for async; it may throw, and its returned object is handed to the matching
     * Result.
     */
    interface Job { JSONObject run() throws Exception; }
    /**
     * Completion callback for async; any exception it throws is caught there and shown as an info
     * dialog with the exception message.
     */
    interface Result { void show(JSONObject response) throws Exception; }

    /**
     * Request code passed to startActivityForResult when picking plan images, so the result can be
     * matched to this picker.
     */
    static final int SELECT = 90;

    final Home home;

    /**
     * Private "account" preferences read by get; the token and name checked throughout come from
     * here, while sync switches use syncPrefs instead.
     */
    final SharedPreferences prefs;

    Cloud(Home home) { this.home = home; prefs = home.getSharedPreferences("account", Home.MODE_PRIVATE); }

    /**
     * Holds the "push" switch and sync status text, fetched through Profiles rather than the prefs
     * field above.
     */
    SharedPreferences syncPrefs() { return Profiles.prefs(home, "account"); }

    /**
     * Missing keys come back as an empty string, so an empty token or name is how the code tells
     * that no one is signed in.
     */
    String get(String key) { return prefs.getString(key, ""); }

    JSONObject call(String operation, JSONObject body) throws Exception {
        return request(operation, body, get("token"));
    }

    /**
     * Static so the polling loop in scan can keep using a token captured before the wait, even if
     * the stored token changes meanwhile.
     */
    static JSONObject request(String operation, JSONObject body, String token) throws Exception {
        // The address is a setting (system property friends.service) so a stand-in can serve it.
        URL url = new URL(System.getProperty("friends.service", "https://service.example/api/") + operation);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        // Redirects are not followed, so a redirect status is handled like any other non-200 reply
        // below.
        connection.setInstanceFollowRedirects(false);
        // Waits 10 seconds to connect but up to 100 seconds for a reply, leaving room for slow
        // server-side work such as image recognition.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(100000);
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        // The "account" operation is the sign-in call itself, so it is sent without a bearer
        // token; every other operation carries the caller's token.
        if (!operation.equals("account")) connection.setRequestProperty("Authorization", "Bearer " + token);
        JSONObject result;
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
            int status = connection.getResponseCode();
            // Error replies are read from the error stream; when neither stream exists, the status
            // code goes into the failure message.
            InputStream input = status == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (input == null) throw new IOException("服务连接失败 " + status);
            // Non-200 bodies are parsed as JSON too, so an error body that is not JSON fails here
            // with a JSON exception instead of the detail message.
            result = new JSONObject(Book.read(input, 2_000_000));
            // On failure the server's "detail" text becomes the exception message, which async's
            // caller later shows to the user.
            if (status != 200) throw new IOException(result.optString("detail", "请求失败"));
        }
        finally { connection.disconnect(); }
        return result;
    }

    void async(Job job, Result result) { async(null, job, result); }

    void async(String waiting, Job job, Result result) {
        // A one-element array carries the job's result into the completion lambda, because
        // captured local variables must be effectively final.
        final JSONObject[] response = new JSONObject[1];
        home.task(waiting, () -> {
            response[0] = job.run();
            return "";
        }, () -> { try { result.show(response[0]); } catch (Exception failure) { home.info("请检查方案", failure.getMessage()); } });
    }

    /**
     * Builds a single-line input with a hint and starting text and adds it to the layout; review
     * relies on these fields being direct children of its panel.
     */
    EditText field(LinearLayout layout, String hint, String text) {
        EditText field = new EditText(home); field.setHint(hint); field.setSingleLine();
        field.setText(text); layout.addView(field); return field;
    }

    String value(EditText field) { return field.getText().toString().trim(); }

    /**
     * Shows the sign-in or registration dialog; done runs only after a successful sign-in as a
     * student.
     */
    void login(boolean create, Runnable done) {
        LinearLayout panel = home.col(); home.pad(panel, 18, 6);
        // A user already signed in is told that switching keeps the old account's records, while a
        // first sign-in over existing local data warns that the calendar will be attached to the
        // new account.
        if (!get("name").isEmpty()) {
            home.label(panel, "当前账号 · " + get("name") + "。登录成功后切换日历，原账号的记录和照片会保留，提醒暂停。", 14, Screen.MUTED, false);
        } else if (home.book.ready() && Profiles.original(home).isEmpty()) {
            home.label(panel, "首次登录后，本机已有的日历和照片将归入此账号。请确认是你自己的记录。", 14, Screen.MUTED, false);
        }
        EditText name = field(panel, "学员账号", ""), password = field(panel, "密码或老师给的首次登录码", "");
        // The invite field exists only in registration mode; in sign-in mode an empty invite code
        // is sent.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); EditText invite = create ? field(panel, "注册邀请码", "") : null;
        AlertDialog.Builder builder = new AlertDialog.Builder(home).setTitle(create ? "创建账号" : get("name").isEmpty() ? "学员登录" : "切换账号")
            .setView(panel).setNegativeButton("取消", null)
            .setNeutralButton(create ? "已有账号" : "邀请注册", (dialog, which) -> login(!create, done));
        builder.setPositiveButton(create ? "注册并登录" : "登录", (dialog, which) -> {
            String account = value(name), secret = password.getText().toString(), code = create ? value(invite) : "";
            // Builder buttons close the dialog on click, so after this toast the user must reopen
            // the dialog to try again.
            if (account.isEmpty() || secret.isEmpty()) { home.toast("请填写学员账号和密码"); return; }
            async(() -> call("account", new JSONObject().put("name", account).put("password", secret)
                    .put("register", create).put("invite", code)), response -> {
                // A first-time login code makes the server ask for activation; teacher accounts
                // skip that step and go straight to signedIn, where they are then refused.
                if (response.optBoolean("activate") && !"teacher".equals(response.optString("kind")))
                    activate(account, secret, response.getString("mentor"), done);
                else signedIn(account, response, done);
            });
        }).show();
    }

    /**
     * Only student accounts are kept on the phone; any other kind has its fresh token revoked at
     * once so no session stays open on the server.
     */
    void signedIn(String account, JSONObject response, Runnable done) throws Exception {
        if (!"student".equals(response.optString("kind"))) {
            revoke(response.optString("token"));
            home.info("请使用学员账号", "老师和管理员请登录网页工作台。手机端请使用学员账号领取自己的方案。");
            return;
        }
        String oldToken = get("token");
        String token = response.getString("token");
        // The profile switch happens before the old token is revoked; signing in again to the same
        // session leaves its token untouched.
        Profiles.switchTo(home, account, token);
        if (!oldToken.equals(token)) revoke(oldToken);
        done.run();
    }

    /**
     * Ends a server session on a separate thread and ignores any failure, so sign-in never waits
     * on it; an empty token means there is nothing to end.
     */
    void revoke(String token) {
        if (token.isEmpty()) return;
        new Thread(() -> {
            try { request("sync", new JSONObject().put("op", "logout"), token); }
            catch (Exception ignored) { }
        }).start();
    }

    /**
     * After a switch, an account with a local calendar just gets a toast, and one without a
     * calendar fetches its cloud plan.
     */
    void switchAccount() { login(false, () -> { if (home.book.ready()) home.toast("已登录 " + get("name")); else fetch(get("name")); }); }

    /**
     * Replaces a first-time login code with the user's own password and records whether the mentor
     * may see check-ins and photos.
     */
    void activate(String account, String loginCode, String mentor, Runnable done) {
        LinearLayout panel = home.col(); home.pad(panel, 18, 6);
        home.label(panel, "学员 " + account + "  ·  老师 " + mentor, 16, Screen.INK, true);
        EditText password = field(panel, "设置自己的密码（至少 8 位）", ""), repeat = field(panel, "再次输入新密码", "");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); repeat.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox consent = new CheckBox(home); consent.setText("授权 " + mentor + " 查看和修改方案、查看打卡及照片"); panel.addView(consent);
        home.label(panel, "授权持续有效，可从设置撤回。不授权也能领取已发方案。勾选后新建的日历会自动同步打卡和照片。已有日历请另行开启同步。", 14, Screen.MUTED, false);
        ScrollView scroll = new ScrollView(home); scroll.addView(panel);
        AlertDialog dialog = new AlertDialog.Builder(home).setTitle("首次登录").setView(scroll)
            .setPositiveButton("设置密码并继续", null).setNegativeButton("取消", null).show();
        // The click listener is set after show() so failed checks leave the dialog open; a builder
        // listener would dismiss it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            String next = password.getText().toString();
            // A blank password, one of fewer than 8 or more than 128 characters, or one equal to
            // the login code is refused; for example a 7-character password stops here.
            if (next.trim().isEmpty() || next.length() < 8 || next.length() > 128
                    || loginCode.equals(next)) { home.toast("请设 8–128 位新密码，不能与首次登录码相同"); return; }
            if (!next.equals(repeat.getText().toString())) { home.toast("两次输入不一致"); return; }
            boolean allow = consent.isChecked(); dialog.dismiss();
            // The old code is sent as the password and the new one as newPassword, along with the
            // consent choice.
            async(() -> call("account", new JSONObject().put("name", account).put("password", loginCode)
                    .put("newPassword", next).put("consent", allow)), response -> {
                // Without an "activated" flag nothing is stored, and the user is asked to sign in
                // again with the new password.
                if (!response.optBoolean("activated")) { home.toast("请使用新密码重新登录"); return; }
                signedIn(account, response, () -> {
                    // Consent turns sync on only when no calendar exists yet, so just a calendar
                    // built later syncs automatically, matching the text shown in the dialog.
                    if (allow && !home.book.ready()) syncPrefs().edit().putBoolean("push", true).apply();
                    done.run();
                });
            });
        });
    }

    /**
     * Signs out on the server if it can, but always clears the local profile.
     */
    void logout() {
        Runnable leave = () -> Profiles.switchTo(home, "", "");
        async(() -> {
            // A network failure is turned into an "offline" reply instead of an error, so the
            // local sign-out below still runs.
            try { return call("sync", new JSONObject().put("op", "logout")); }
            catch (Exception offline) { return new JSONObject().put("offline", true); }
        }, response -> {
            leave.run();
            if (response.optBoolean("offline")) home.toast("已退出本机，服务器会话待到期");
        });
    }

    void menu() {
        // Without a token the menu is replaced by a sign-in whose follow-up fetches the cloud plan
        // when no local calendar exists.
        if (get("token").isEmpty()) { login(false, () -> { if (!home.book.ready()) fetch(get("name")); else home.toast("已登录 " + get("name")); }); return; }
        String[] items = {"领取 / 查看最新方案", "授权老师或撤回", "查看授权名单", "上传本机方案",
                syncPrefs().getBoolean("push", false) ? "暂停打卡同步" : "开启打卡与照片同步",
                "立即同步", "切换账号", "退出账号"};
        new AlertDialog.Builder(home).setTitle("方案协作 · " + get("name")).setItems(items, (dialog, which) -> {
            switch (which) {
                case 0: fetch(get("name")); break; case 1: grant(); break; case 2: list(); break;
                case 3: upload(); break;
                case 4: toggle(); break;
                // Pushes journal changes through JournalJob right away and redraws when finished.
                case 5: home.task(() -> JournalJob.push(home), home::render); break;
                case 6: switchAccount(); break;
                case 7: home.confirm("退出当前账号？", "本机打卡和照片将保留，提醒和同步暂停。重新登录后可继续使用。", "退出账号", this::logout); break;
            }
        }).show();
    }

    /**
     * Shows one of three states: offline with no token, signed in with sync paused, or signed in
     * with the stored sync status.
     */
    void status() { home.label(home.body, get("token").isEmpty() ? "本机离线模式" :
            get("name") + " · " + (syncPrefs().getBoolean("push", false) ?
            syncPrefs().getString("status", "同步已开启") : "打卡同步已暂停"), 14, Screen.MUTED, false); }

    /**
     * Flips the push switch after confirmation, resets the status text to waiting, and queues a
     * JournalJob so the change takes effect.
     */
    void toggle() {
        boolean enable = !syncPrefs().getBoolean("push", false);
        home.confirm(enable ? "同步到 " + get("name") + "？" : "暂停同步？", enable ?
            "将这台手机已有和今后的打卡、时间及照片压缩副本上传。仅本人及获打卡权限的老师能查看。请确认日历属于当前账号。" :
            "不再上传新变化。已有云端内容仍可见，需要停止老师访问请撤回授权。", "确认", () -> {
            syncPrefs().edit().putBoolean("push", enable).putString("status", "等待联网同步").apply();
            JournalJob.queue(home); home.render(); home.toast(enable ? "已开启同步" : "已暂停");
        });
    }

    /**
     * Collects a teacher account and permissions; editing starts checked and photo sharing
     * unchecked.
     */
    void grant() {
        LinearLayout panel = home.col(); home.pad(panel, 18, 4);
        EditText guest = field(panel, "输入老师的账号", "");
        CheckBox share = new CheckBox(home); share.setText("同时允许查看已同步打卡和照片"); panel.addView(share);
        CheckBox edit = new CheckBox(home); edit.setText("允许创建和修改我的方案"); edit.setChecked(true); panel.addView(edit);
        new AlertDialog.Builder(home).setTitle("授权老师").setView(panel)
                .setNegativeButton("取消", null)
                .setNeutralButton("撤回授权", (dialog, which) -> bind(value(guest), "none", false))
                .setPositiveButton("下一步", (dialog, which) -> bind(value(guest), edit.isChecked() ? "edit" : "read", share.isChecked())).show();
    }

    /**
     * An empty teacher account is refused before any confirmation or request.
     */
    void bind(String guest, String role, boolean share) {
        if (guest.isEmpty()) { home.toast("请填写老师账号"); return; }
        home.confirm(guest, role.equals("none") ? "撤回方案和打卡权限？" :
            (role.equals("edit") ? "可查看、创建及调整方案" : "只读方案") + (share ? "，包括已同步的打卡和照片。" : "，不含打卡与照片。") + "持续有效，可随时撤回。",
            "确认", () -> async(() -> call("sync", new JSONObject().put("op", "grant").put("guest", guest).put("role", role).put("share", share)),
            response -> { home.toast("已更新授权"); if (share && !syncPrefs().getBoolean("push", false)) toggle(); else list(); }));
    }

    /**
     * Lists grants in both directions and lets the user open a teacher grant or a shared student's
     * plan.
     */
    void list() {
        async(() -> call("sync", new JSONObject().put("op", "list")), response -> {
            JSONArray grants = response.getJSONArray("grants"), sharing = response.optJSONArray("sharing");
            if (grants.length() == 0) { home.toast("暂无授权"); return; }
            String[] labels = new String[grants.length()]; String[] names = new String[grants.length()];
            for (int i = 0; i < labels.length; i++) {
                // Each grant is read as an array of owner, grantee and role; when the owner is the
                // signed-in user, the row reads as a grant made by them.
                JSONArray grant = grants.getJSONArray(i);
                names[i] = grant.getString(0);
                labels[i] = (names[i].equals(get("name")) ? "我授权给 " + grant.getString(1) : names[i] + " 授权给我")
                        + " · " + (grant.getString(2).equals("edit") ? "可编辑" : "只读");
                for (int j = 0; sharing != null && j < sharing.length(); j++)
                    if (sharing.getJSONArray(j).toString().equals(new JSONArray().put(grant.getString(0)).put(grant.getString(1)).toString())) labels[i] += " · 含打卡照片";
            }
            new AlertDialog.Builder(home).setTitle("授权名单").setItems(labels, (dialog, which) -> {
                // Tapping one's own grant reopens the grant dialog, while tapping someone else's
                // fetches that person's plan.
                if (names[which].equals(get("name"))) grant(); else fetch(names[which]);
            }).show();
        });
    }

    /**
     * Uploads the local plan, first reading the cloud version so the confirmation can name the
     * version being replaced.
     */
    void upload() {
        if (!home.book.ready()) { home.toast("先建立本机方案"); return; }
        home.confirm("上传个人方案", "将当前规则和时刻上传到 " + get("name") + " 的云端空间。照片与打卡由同步开关单独控制。", "继续", () ->
            async(() -> call("sync", new JSONObject().put("op", "get")), latest -> {
                int version = latest.getInt("version");
                // When a reviewer is set, the snapshot is only submitted for review, tagged with
                // the current version, and the user is told it awaits review.
                if (!latest.optString("reviewer").isEmpty()) {
                    home.confirm("提交老师审核", "仅上传方案给 " + latest.optString("reviewer") +
                        " 审核，原日历保持不变。", "提交", () -> async(() -> call("sync", new JSONObject()
                            .put("op", "put").put("reviewer", latest.getString("reviewer"))
                            .put("version", version).put("plan", home.book.snapshot())), result -> pending()));
                    return;
                }
                // The new version is shown as one above the cloud version; for example cloud
                // version 3 shows "第 4 版" and names the last editor, while version 0 counts as a
                // first save.
                home.confirm("保存为第 " + (version + 1) + " 版", version > 0 ? "将替换云端第 " + version +
                    " 版，最近编辑者 " + latest.optString("editor") + "。请先确认已核对对方的修改。" : "首次保存到云端。",
                    "上传", () -> save(get("name"), version, null));
            }));
    }

    /**
     * Saves to the owner's cloud space using the version the caller last saw; a null plan means
     * the local calendar's snapshot is sent.
     */
    void save(String owner, int version, JSONObject plan) {
        async(() -> call("sync", new JSONObject().put("op", "put").put("owner", owner).put("version", version)
                .put("plan", plan == null ? home.book.snapshot() : plan)), result ->
            home.info("保存成功", "已保存第 " + result.getInt("version") + " 版。方案本人可在「我的云端方案」核对并应用。"));
    }

    /**
     * Loads a plan from the cloud for the given owner and opens it for checking, unless the
     * owner's own draft is still under review.
     */
    void fetch(String owner) {
        async(() -> call("sync", new JSONObject().put("op", "get").put("owner", owner)), response -> {
            String reviewer = response.optString("reviewer");
            if (owner.equals(get("name")) && !reviewer.isEmpty()) {
                // For one's own account under review, an open ticket means a draft is still
                // waiting, so only the waiting notice is shown.
                if (!response.optString("ticket").isEmpty()) { pending(); return; }
                if (!response.optString("note").isEmpty() && !response.isNull("draft")) {
                    JSONObject draft = response.getJSONObject("draft");
                    int version = response.getInt("version");
                    home.confirm("老师退回了草稿", response.getString("note") + "。请修改后重新提交，或重新导入图片。", "修改草稿", () -> {
                        // A returned draft is reopened with an empty owner so review treats it as
                        // a new submission to the reviewer; a malformed draft asks for a fresh
                        // import.
                        try { review(draft, "", version, reviewer); } catch (Exception invalid) { home.toast("请重新导入"); }
                    }); return;
                }
            }
            if (response.isNull("plan")) { home.toast("暂无方案，请在账号菜单中授权老师，或请老师下发方案"); return; }
            review(response.getJSONObject("plan"), owner, response.getInt("version"), reviewer);
        });
    }

    /** Picks one to eight table screenshots to turn into a draft for review. */
    void select() {
        // Signing in comes first, with select itself as the follow-up so the picker opens
        // afterwards.
        if (get("token").isEmpty()) { login(false, this::select); return; }
        home.confirm("选择方案图", "选择 1–8 张表格截图，系统会按方案日和时间排序。只会生成待核对的草稿。", "选择图片", () -> {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
            home.startActivityForResult(intent, SELECT);
        });
    }

    /**
     * Gathers the chosen image URIs, using the clip list for multiple picks and the single data
     * URI otherwise.
     */
    void parse(Intent intent) {
        ArrayList<Uri> uris = new ArrayList<>();
        if (intent.getClipData() != null)
            for (int i = 0; i < intent.getClipData().getItemCount(); i++)
                uris.add(intent.getClipData().getItemAt(i).getUri());
        else if (intent.getData() != null) uris.add(intent.getData());
        // Zero or more than eight images stop here; for example nine images only show the toast.
        if (uris.isEmpty() || uris.size() > 8) { home.toast("请选择 1–8 张图片"); return; }
        async(() -> call("vision-status", new JSONObject()), status -> {
            boolean available = status.optBoolean("available"); String provider = status.optString("provider");
            new AlertDialog.Builder(home).setTitle("导入 " + uris.size() + " 张方案图")
                    .setItems(available ? new String[]{"AI 识别 · 适合多阶段表格", "快速识别 · 不调用外部模型"}
                        : new String[]{"表格识别"}, (dialog, choice) -> {
                // When the model is unavailable the list has a single entry, so choice 0 then
                // means the quick scan, not the AI path.
                boolean useAi = available && choice == 0;
                home.confirm("确认识别？", "请遮住姓名和联系方式。所选图片将发至饮有时服务器" + (useAi ? "及外部服务 " + provider : "，不调用外部模型") + "。", "开始识别", () -> scan(uris, useAi));
            }).show();
        });
    }

    /**
     * Turns the selected images into a plan draft, either through one background AI job for all
     * images or one scan request per page.
     */
    void scan(ArrayList<Uri> uris, boolean ai) {
        async(ai ? "正在识别 " + uris.size() + " 张表格，请保留当前页面，无需重复上传。" : "正在整理表格…", () -> {
            JSONArray images = new JSONArray(), rules = new JSONArray(), counts = new JSONArray();
            StringBuilder notes = new StringBuilder(); int page = 0;
            for (Uri uri : uris) {
                // Each image is copied to a cache file that the finally block deletes, whether the
                // page succeeds or fails.
                page++; File input = File.createTempFile("scan", ".jpg", home.getCacheDir());
                try {
                    try (InputStream source = home.getContentResolver().openInputStream(uri);
                         OutputStream copy = new FileOutputStream(input)) { Pictures.copy(source, copy, 50_000_000L); }
                    Bitmap bitmap = Pictures.load(input, 1920);
                    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
                    // AI mode splits one budget across all images, for example 1,400,000 / 4 =
                    // 350,000 bytes per image, while the quick scan allows 1,350,000 bytes per
                    // page.
                    int limit = ai ? 1_400_000 / uris.size() : 1_350_000;
                    // Quality steps down from 90 to 40 by 10 until the JPEG fits, so at most six
                    // encodes are tried.
                    for (int quality = 90; quality >= 40; quality -= 10) {
                        try { compressed.reset(); bitmap.compress(Bitmap.CompressFormat.JPEG, quality, compressed); }
                        catch (Throwable failure) { bitmap.recycle(); throw failure; }
                        if (compressed.size() <= limit) break;
                    }
                    bitmap.recycle();
                    // An image still over the limit at quality 40 stops the whole scan with its
                    // page number.
                    if (compressed.size() > limit) throw new IOException("第 " + page + " 张图片过大，请裁切后重试");
                    String encoded = Base64.encodeToString(compressed.toByteArray(), Base64.NO_WRAP);
                    if (ai) { images.put(encoded); continue; }
                    JSONObject parsed = call("scan", new JSONObject().put("image", encoded));
                    // Per-page rule counts are kept in order so validate-draft can tell which
                    // rules came from which page.
                    JSONArray parsedRules = parsed.getJSONArray("rules"); counts.put(parsedRules.length());
                    for (int j = 0; j < parsedRules.length(); j++) rules.put(parsedRules.get(j));
                    notes.append("第 ").append(page).append(" 页 · ").append(parsedRules.length()).append(" 个时段\n");
                    JSONArray warnings = parsed.getJSONArray("warnings");
                    for (int j = 0; j < warnings.length(); j++) notes.append(warnings.getString(j)).append("\n");
                } finally { input.delete(); }
            }
            if (ai) {
                String token = get("token"); JSONObject response = Cloud.request("parse",
                        new JSONObject().put("images", images).put("background", true), token);
                // The loop runs while the reply still carries a job id, polling every 2.5 seconds;
                // 96 polls give up after about 240 seconds of waiting.
                for (int poll = 0, failures = 0; response.has("job"); poll++) {
                    if (poll >= 96) throw new IOException("等待过久，原方案未改变");
                    Thread.sleep(2500);
                    // Polling stops if the stored token changed, so a draft is never finished
                    // under a different account.
                    if (!token.equals(get("token"))) throw new IOException("账号已切换");
                    try {
                        response = Cloud.request("parse", new JSONObject().put("job", response.getString("job")), token);
                        // Only consecutive network failures count: a success resets the counter,
                        // and a fourth failure in a row is rethrown.
                        failures = 0;
                    } catch (SocketException | SocketTimeoutException network) {
                        if (++failures > 3) throw network;
                    }
                }
                return response;
            }
            // A quick scan that found no rules fails with the per-page notes, so the user sees
            // which pages yielded nothing.
            if (rules.length() == 0) throw new IOException(notes.toString() + "请使用清晰的表格截图，或请老师在网页端补录。");
            JSONObject vision = call("validate-draft", new JSONObject().put("counts", counts)
                    .put("plan", new JSONObject().put("format", 1).put("rules", rules)));
            // Server notes come first, followed by the per-page counts and warnings gathered
            // above.
            return vision.put("notes", vision.optString("notes") + notes);
        }, response -> {
            JSONObject plan = response.getJSONObject("plan");
            home.confirm("识别结果待核对", response.optString("notes") +
                    "请对照每张原图核对日期、单双日、用量及遗漏项。若不完整，请勿采用，可在网页端补录。", "核对草稿", () -> async(
                    () -> call("sync", new JSONObject().put("op", "get")),
                    latest -> review(plan, "", latest.getInt("version"), latest.optString("reviewer"))));
        });
    }

    void pending() { home.info("等待老师审核", "当前提醒保持不变。老师处理后，请打开「我的云端方案」查看反馈或确认采用新版。"); }

    /**
     * Shows a plan as editable fields and, on confirm, writes the edits back into the plan JSON
     * and sends it on the path chosen by owner and reviewer.
     */
    void review(JSONObject plan, String owner, int version, String reviewer) throws Exception {
        // An empty owner with a reviewer means a new draft going to review; one's own plan with a
        // reviewer means the fields are disabled.
        boolean ticket = owner.isEmpty() && !reviewer.isEmpty();
        boolean review = !owner.isEmpty() && owner.equals(get("name")) && !reviewer.isEmpty();
        JSONArray rules = plan.getJSONArray("rules"); LinearLayout panel = home.col(); home.pad(panel, 14, 8);
        ScrollView scroll = new ScrollView(home); scroll.addView(panel);
        home.label(panel, review ? "老师审核已开启。若需修改，请另行提交草稿。" : ticket ? "核对后提交给 " + reviewer + " 审核，原日历保持不变。" : "请对照原图核对日期、单双日、数字与单位。点击文字可修改。", 14, Screen.MUTED, false);
        for (int r = 0; r < rules.length(); r++) {
            JSONObject rule = rules.getJSONObject(r); String parity = rule.optString("parity");
            home.label(panel, "第 " + rule.getInt("from") + "–" + rule.getInt("to") + " 天 " +
                    (parity.equals("odd") ? "单日" : parity.equals("even") ? "双日" : "每天") + " · " +
                    rule.getString("label"), 16, Screen.DARK, true);
            // A "bed" time has no input field, so its value passes through unchanged.
            if (rule.getString("time").equals("bed")) home.label(panel, "睡前一小时", 15, Screen.INK, false);
            else { EditText field = field(panel, "HH:mm", rule.getString("time")); field.setOnFocusChangeListener((view, focus) -> { if (!focus) put(rule, "time", value(field)); }); field.setTag(rule); field.setEnabled(!review); }
            JSONArray actions = rule.getJSONArray("actions");
            for (int a = 0; a < actions.length(); a++) {
                JSONObject action = actions.getJSONObject(a); home.label(panel, action.getString("title"), 13, Screen.MUTED, false);
                EditText detail = field(panel, "请核对原图", action.getString("detail")); detail.setSingleLine(false); detail.setTag(action); detail.setEnabled(!review);
            }
        }
        // A draft with no owner or one's own plan counts as mine; anyone else's plan can only be
        // saved back to its owner.
        boolean mine = owner.isEmpty() || get("name").equals(owner);
        AlertDialog dialog = new AlertDialog.Builder(home).setTitle(owner.isEmpty() ? "核对识别草稿" : owner + " · 第 " + version + " 版")
            .setView(scroll).setNegativeButton("返回", null)
            .setPositiveButton(ticket ? "提交审核" : mine ? "确认采用" : "保存修改", null).show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
            try {
                // Only direct children of the panel are checked, which is where field adds every
                // input.
                for (int i = 0; i < panel.getChildCount(); i++) if (panel.getChildAt(i) instanceof EditText) {
                    EditText field = (EditText) panel.getChildAt(i); JSONObject target = (JSONObject) field.getTag(); String text = value(field);
                    if (text.isEmpty()) throw new IOException("请补充空白内容");
                    // A tag that has "actions" is a rule, so its text is the time and must parse
                    // as a LocalTime; "7:30" fails while "07:30" passes, and the failure ends in
                    // the toast below.
                    if (target.has("actions")) LocalTime.parse(text); target.put(target.has("actions") ? "time" : "detail", text);
                }
                // The copy is taken after the write-back, so edits made while the dialog stays
                // open do not change what was sent.
                JSONObject amended = new JSONObject(plan.toString());
                if (!mine) { dialog.dismiss(); save(owner, version, amended); }
                else if (owner.isEmpty()) async(() -> call("sync", new JSONObject().put("op", "adopt").put("reviewer", reviewer).put("version", version).put("plan", amended)), response -> {
                    dialog.dismiss();
                    if (response.optBoolean("pending")) pending();
                    else if (!response.optBoolean("local")) home.toast("请刷新后重试");
                    else if (!home.book.ready()) { home.template = amended.toString(); home.render(); home.toast("请设置开始日并建立日历"); }
                    else home.confirm("用图片草稿更新日历？", "请核实方案周期。只替换今天起未操作的安排，历史打卡和照片保留。建议先导出 ZIP。", "已核对，继续", () -> home.task(() -> home.book.applyDraft(amended), () -> { home.day = home.current(); Bell.nm(home).cancelAll(); Bell.sync(home); home.render(); }));
                });
                else if (!home.book.ready()) { home.template = amended.toString(); dialog.dismiss(); home.render(); home.toast("草稿已确认，请设置开始日并建立日历"); }
                else home.confirm("应用到本机？", "将按云端方案替换今天起尚未操作的时段，包括本机自设内容。历史、已打卡或拍照的时段保留。", "更新", () -> { dialog.dismiss(); home.task(() -> home.book.applyDraft(amended), () -> {
                    home.day = home.current(); Bell.nm(home).cancelAll(); Bell.sync(home); home.render(); }); });
            } catch (Exception invalid) { home.toast("请核对时刻（HH:mm）和内容是否完整"); }
        });
    }

    /**
     * Turns the checked JSONException into an unchecked one so the focus-change lambda, which
     * cannot throw checked exceptions, can call it.
     */
    void put(JSONObject object, String key, String value) {
        try { object.put(key, value); } catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    }

}
