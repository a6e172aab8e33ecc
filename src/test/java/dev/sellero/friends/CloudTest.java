/*
 * Runs the account, sync, sharing, review, image-scan and push flows end to end. A PlanService and
 * a PushService start for each test, and their addresses go in the friends.service and
 * friends.push system properties. The app is then driven through Home's menu and dialogs, found by
 * their titles. Setup creates teacher wang, and register signs up a student with an invite from
 * wang. calendar builds a local calendar from PLAN starting today. Several tests also call
 * Cloud.request directly with a token, to act as the teacher or another student and to check what
 * the service stored.
 */
package dev.sellero.friends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;

import java.time.ZoneId;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.AndroidKeyStore;
import stubs.PlanService;
import stubs.PushService;

/** The cloud jobs against the stand-ins in stubs/, through the app's own menus and dialogs. */
@RunWith(RobolectricTestRunner.class)
public class CloudTest {
    /**
     * One rule, keyed cup0, at 09:00 on every day from 1 to 7, which is why a calendar built from
     * it has seven slots.
     */
    static final String PLAN = "{\"format\":1,\"rules\":[{\"key\":\"cup0\",\"label\":\"早杯\",\"time\":\"09:00\",\"parity\":\"all\","
            + "\"from\":1,\"to\":7,\"actions\":[{\"key\":\"drink\",\"title\":\"饮用\",\"detail\":\"温水 200 ml\"}]}]}";
    PlanService plans; PushService push; Home home;

    @Before public void start() throws Exception {
        Ui.fresh(); plans = new PlanService(); push = new PushService(); AndroidKeyStore.install();
        System.setProperty("friends.service", plans.address()); System.setProperty("friends.push", push.address());
        plans.teacher("wang", "teacher-pass");
        home = Robolectric.buildActivity(Home.class).setup().get();
    }

    @After public void stop() { plans.stop(); push.stop(); }

    /** Registers a student with a fresh invite through the sign-in dialog and waits for its empty plan. */
    void register(String name) {
        plans.invite("invite-" + name, "wang");
        home.cloud.menu();
        // The neutral button of the sign-in dialog leads to account creation.
        Ui.dialog("学员登录").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Ui.answer(Ui.dialog("创建账号"), name, "secret-" + name, "invite-" + name);
        // A new account has no plan yet, and home.cloud keeps its name.
        Ui.toast("暂无方案"); assertEquals(name, home.cloud.get("name"));
    }

    void calendar() throws Exception {
        // Starts the calendar on today's date in the system zone, so plan day 1 is today.
        home.book.initialize(PLAN, Timing.date(ZoneId.systemDefault()), "23:00", 0); home.render();
    }

    @Test public void firstLoginFetchesTheTeachersPlanAndUploadSavesTheNextVersion() throws Exception {
        plans.student("lin01", "code1234", "wang");
        Ui.click(home.body, "领取老师的方案");
        Ui.answer(Ui.dialog("学员登录"), "lin01", "code1234");
        AlertDialog first = Ui.dialog("首次登录");
        ((CheckBox) Ui.find(first.getWindow().getDecorView(), "授权 wang")).setChecked(true);
        Ui.answer(first, "my-own-pass", "my-own-pass");
        Ui.toast("暂无方案");
        assertEquals("lin01", home.cloud.get("name"));
        // The consent lets the mentor write the plan, as the teacher's workbench does.
        String teacher = Cloud.request("account", new JSONObject().put("name", "wang").put("password", "teacher-pass"), "").getString("token");
        // Writing on version 0 makes version 1, which the student's fetch below shows.
        Cloud.request("sync", new JSONObject().put("op", "put").put("owner", "lin01").put("version", 0).put("plan", new JSONObject(PLAN)), teacher);

        // Menu item 0 fetches the plan; answering the version dialog loads it into home.template.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · lin01"), 0);
        Ui.answer(Ui.dialog("lin01 · 第 1 版"));
        assertTrue(home.template, home.template.contains("温水 200 ml"));
        home.book.initialize(home.template, Timing.date(ZoneId.systemDefault()), "23:00", 0);

        // Item 3 uploads the local plan; saving stores version 2 with lin01 as its editor.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · lin01"), 3);
        Ui.answer(Ui.dialog("上传个人方案"));
        Ui.answer(Ui.dialog("保存为第 2 版"));
        assertTrue(shadowOf(Ui.dialog("保存成功")).getMessage().toString().contains("第 2 版"));
        JSONObject saved = Cloud.request("sync", new JSONObject().put("op", "get"), home.cloud.get("token"));
        assertEquals(2, saved.getInt("version")); assertEquals("lin01", saved.getString("editor"));
    }

    @Test public void grantsReachTheListAndAnUnknownTeacherIsRefused() throws Exception {
        register("zhao02");
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · zhao02"), 1);
        Ui.answer(Ui.dialog("授权老师"), "wang");
        Ui.answer(Ui.dialog("wang"));
        // The dialog's items are CharSequences, turned into strings so the whole list can be
        // compared as one text.
        String[] rows = Arrays.stream(shadowOf(Ui.dialog("授权名单")).getItems()).map(String::valueOf).toArray(String[]::new);
        assertEquals("[我授权给 wang · 可编辑]", Arrays.toString(rows));

        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · zhao02"), 1);
        // An unknown teacher name gets through both dialogs and is refused only by the service,
        // which the error dialog then reports.
        Ui.answer(Ui.dialog("授权老师"), "nobody");
        Ui.answer(Ui.dialog("nobody"));
        assertEquals("没有这个老师账号", shadowOf(Ui.dialog("操作未完成")).getMessage().toString());
    }

    @Test public void syncNowPushesTheChangedEntryAndItsPhoto() throws Exception {
        register("qian03"); calendar();
        String item = home.book.scalar("SELECT i.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.day=1", "");
        home.book.mark(item, "done", Timing.now());
        Pictures.attach(home, item, Uri.fromFile(Ui.image(home, 0xff2266aa, "photo.jpg")));
        // The push flag is set directly in the sync preferences before item 5, sync now, is used.
        home.cloud.syncPrefs().edit().putBoolean("push", true).apply();

        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · qian03"), 5);
        Ui.toast("已同步");
        // The service keys entries as owner/item and photos as owner/photo id.
        JSONObject entry = plans.entries.get("qian03/" + item);
        assertEquals("done", entry.getString("state"));
        String photo = "qian03/" + entry.getJSONArray("photos").getString(0);
        assertTrue(plans.photos.containsKey(photo));

        // Deleting the photo in the app and syncing again removes it from the service as well.
        home.render(); Ui.click(home.body, "已处理时段"); Ui.click(home.body, "查看照片与分享");
        Ui.click(Ui.dialog("本次照片").getWindow().getDecorView(), "删除这张照片");
        Ui.answer(Ui.dialog("删除这张照片？"));
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · qian03"), 5);
        Ui.toast("已同步");
        assertFalse(plans.photos.containsKey(photo));
    }

    @Test public void aTeacherReturnsADraftUnderReviewAndApprovesTheResubmission() throws Exception {
        // plans.review puts he11 under wang's review, so the upload below becomes a draft that
        // waits for approval.
        register("he11"); calendar(); plans.review("he11", "wang");
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · he11"), 3);
        Ui.answer(Ui.dialog("上传个人方案"));
        Ui.answer(Ui.dialog("提交老师审核"));
        Ui.answer(Ui.dialog("等待老师审核"));
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · he11"), 0);
        Ui.answer(Ui.dialog("等待老师审核"));

        // The teacher's note leads the message of the returned dialog, and the draft check dialog
        // then takes the corrected time.
        plans.returnDraft("he11", "早杯改到十点");
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · he11"), 0);
        AlertDialog returned = Ui.dialog("老师退回了草稿");
        assertTrue(String.valueOf(shadowOf(returned).getMessage()).startsWith("早杯改到十点"));
        Ui.answer(returned);
        Ui.answer(Ui.dialog("核对识别草稿"), "10:00");
        Ui.answer(Ui.dialog("等待老师审核"));

        // After approval, the fetch shows version 1 with the 10:00 time.
        plans.approve("he11");
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · he11"), 0);
        assertTrue(Ui.text(Ui.dialog("he11 · 第 1 版").getWindow().getDecorView()).contains("10:00"));
    }

    @Test public void planImagesBecomeADraftByQuickScanAndByTheModel() throws Exception {
        register("sun04");
        // Runs the import twice, once with an empty vision provider for the quick scan and once
        // with the model, each time from a cleared template.
        for (String provider : new String[]{"", "模型"}) {
            plans.vision = provider; home.template = "";
            home.cloud.select(); Ui.answer(Ui.dialog("选择方案图"));
            Intent picked = new Intent(); Uri one = Uri.fromFile(Ui.image(home, 0xff000000, "one.jpg")), two = Uri.fromFile(Ui.image(home, 0xffffffff, "two.jpg"));
            // Both images go in one ClipData, as a multi-select picker returns them.
            picked.setClipData(new ClipData("图", new String[]{"image/jpeg"}, new ClipData.Item(one))); picked.getClipData().addItem(new ClipData.Item(two));
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivity(), Activity.RESULT_OK, picked);
            Ui.item(Ui.dialog("导入 2 张方案图"), 0);
            Ui.answer(Ui.dialog("确认识别？"));
            Ui.answer(Ui.dialog("识别结果待核对"));
            Ui.answer(Ui.dialog("核对识别草稿"));
            Ui.until("draft", () -> !home.template.isEmpty());
            // The draft must hold at least two rules for the two images.
            assertTrue(home.template, new JSONObject(home.template).getJSONArray("rules").length() >= 2);
        }
    }

    @Test public void aTestMessageGoesThroughThePushServiceAndAnUnknownTokenIsRefused() throws Exception {
        calendar(); home.tab = 2; home.render();
        push.user("abcdefghijklmnop1234");
        // Only the first token is registered with the push service; each pass binds the token,
        // sends a test, runs the job and unbinds again.
        for (String token : new String[]{"abcdefghijklmnop1234", "unknownunknown5678"}) {
            Ui.click(home.body, "绑定微信提醒");
            Ui.answer(Ui.dialog("绑定微信辅助提醒"), token);
            Ui.click(home.body, "试发微信提醒");
            // The test message's job id is the hashCode of "test", masked to a non-negative int.
            JobInfo job = home.getSystemService(JobScheduler.class).getPendingJob("test".hashCode() & 0x7fffffff);
            Ui.run(Robolectric.buildService(MessengerJob.class).create().get(), job);
            home.render(); Ui.click(home.body, "关闭微信辅助提醒"); Ui.answer(Ui.dialog("关闭微信提醒？"));
        }
        // Only the registered token produced a message, and wxStatus keeps the refusal from the
        // last pass.
        assertEquals(1, push.messages.size());
        assertEquals("微信提醒已接通。", push.messages.get(0).getString("content"));
        assertEquals("渠道拒绝，请核对绑定和额度", home.book.get("wxStatus", ""));
    }

    @Test public void switchingAccountsSeparatesCalendarsAndLoggingOutLocksThePhone() throws Exception {
        register("li05"); calendar(); String token = home.cloud.get("token");
        home.tab = 2; home.render(); plans.invite("invite-zhou06", "wang");
        Ui.click(home.body, "切换账号 · li05");
        // The neutral button of the switch dialog creates a new account.
        Ui.press(Ui.dialog("切换账号"), AlertDialog.BUTTON_NEUTRAL);
        Ui.answer(Ui.dialog("创建账号"), "zhou06", "secret-zhou06", "invite-zhou06");
        Ui.toast("暂无方案");
        // The new account has no calendar of its own, and switching back to li05 finds li05's
        // calendar ready again.
        assertEquals("zhou06", home.cloud.get("name")); assertFalse(home.book.ready());
        home.cloud.switchAccount(); Ui.answer(Ui.dialog("切换账号"), "li05", "secret-li05");
        Ui.toast("已登录 li05");
        assertTrue(home.book.ready()); assertEquals("", home.book.scope);

        // Item 7 signs out: the phone locks and shows its welcome screen, and the service rejects
        // the old token.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · li05"), 7);
        Ui.answer(Ui.dialog("退出当前账号？"));
        Ui.until("signed out", () -> Profiles.locked(home));
        assertTrue(Ui.text(home.body).contains("欢迎回来"));
        try { Cloud.request("sync", new JSONObject().put("op", "get"), token); fail("session kept"); }
        catch (java.io.IOException expired) { assertEquals("登录已过期，请重新登录", expired.getMessage()); }
    }

    @Test public void theSyncSwitchQueuesTheJournalJobWhichPushesOnlyWhileOn() throws Exception {
        register("chen10"); calendar();
        // Item 4 turns syncing on after a confirm, and the done button below queues the JournalJob
        // that is then run.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · chen10"), 4);
        Ui.answer(Ui.dialog("同步到 chen10？"));
        Ui.click(home.body, "确认已喝");
        JobScheduler jobs = home.getSystemService(JobScheduler.class);
        Ui.run(Robolectric.buildService(JournalJob.class).create().get(), jobs.getPendingJob(JournalJob.JOB));
        assertEquals(1, plans.entries.size());
        assertTrue(home.cloud.syncPrefs().getString("status", "").startsWith("已同步"));

        // The same item turns syncing off, so a later change is not pushed and the entry count
        // stays at 1.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · chen10"), 4);
        Ui.answer(Ui.dialog("暂停同步？"));
        home.book.mark(home.book.scalar("SELECT id FROM items WHERE state='pending'", ""), "skipped", 0);
        Ui.run(Robolectric.buildService(JournalJob.class).create().get(), jobs.getPendingJob(JournalJob.JOB));
        assertEquals(1, plans.entries.size());
    }

    @Test public void aPlanSharedByAnotherStudentIsSavedBackToItsOwner() throws Exception {
        // zheng08 grants wu07 the right to edit, and wu07 then writes zheng08's version 1
        // directly.
        register("wu07"); plans.grant("zheng08", "wu07", "edit", false);
        Cloud.request("sync", new JSONObject().put("op", "put").put("owner", "zheng08").put("version", 0).put("plan", new JSONObject(PLAN)), home.cloud.get("token"));
        // Item 2 lists plans shared with wu07; opening zheng08's, changing the time and saving
        // writes version 2 under zheng08.
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · wu07"), 2);
        Ui.item(Ui.dialog("授权名单"), 0);
        Ui.answer(Ui.dialog("zheng08 · 第 1 版"), "10:00");
        assertTrue(String.valueOf(shadowOf(Ui.dialog("保存成功")).getMessage()).contains("第 2 版"));
        JSONObject saved = Cloud.request("sync", new JSONObject().put("op", "get").put("owner", "zheng08"), home.cloud.get("token"));
        assertEquals("10:00", saved.getJSONObject("plan").getJSONArray("rules").getJSONObject(0).getString("time"));
    }

    @Test public void aFetchedPlanIsAppliedToTheCalendarFromToday() throws Exception {
        register("feng09"); calendar();
        // The fetched version moves the time to 09:30, so applying it changes the due time of
        // today's slot.
        Cloud.request("sync", new JSONObject().put("op", "put").put("version", 0).put("plan", new JSONObject(PLAN.replace("09:00", "09:30"))), home.cloud.get("token"));
        home.cloud.menu(); Ui.item(Ui.dialog("方案协作 · feng09"), 0);
        Ui.answer(Ui.dialog("feng09 · 第 1 版"));
        Ui.answer(Ui.dialog("应用到本机？"));
        // due is stored as epoch milliseconds in text form, compared here with 09:30 today in the
        // system zone.
        Ui.until("applied", () -> home.book.scalar("SELECT due FROM slots WHERE day=1", "").equals(
                Timing.date(ZoneId.systemDefault()).atTime(9, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli() + ""));
        // Applying keeps seven slots, one for each day of the single rule.
        assertEquals("7", home.book.scalar("SELECT COUNT(*) FROM slots", ""));
    }
}
