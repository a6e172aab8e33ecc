/*
 * Keeps a per-profile SQLite journal of a day-numbered plan: initialize expands a JSON rule
 * template into slot rows, one per matching day and rule, each with its action item rows, and
 * stores plan settings beside them. Marking items, snoozing and rescheduling change slot state,
 * and each slot change bumps its version so a snooze carrying an older version matches no row.
 * next picks the earliest live reminder, snapshot folds the rows back into a rule template, and
 * applyDraft rebuilds only untouched future slots from such a template.
 */
package dev.sellero.friends;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Relational store.
 * Schedule slots define timing; action items are the atomic rows that get marked, edited,
 * and attached to photos. Slot versions let snoozes against a stale version do nothing.
 */
public class Book extends SQLiteOpenHelper {
    /**
     * Correlated test for a slot aliased s: true while at least one of its items is still pending;
     * snooze reuses it by swapping the alias column for a bound parameter.
     */
    static final String LIVE =
            "EXISTS(SELECT 1 FROM items i WHERE i.slot=s.id AND i.state='pending')";

    final Context ctx;
    /**
     * scope is baked into the database file name and compared on every call to of, which swaps the
     * cached instance when it differs.
     */
    final String scope; private static Book instance;


    /**
     * One journal per profile scope; the cached instance is closed and replaced when the scope
     * changes.
     */
    public static synchronized Book of(Context c) {
        String s = Profiles.scope(c); Book b = instance;
        if (b != null && !b.scope.equals(s)) b.close();
        if (b == null || !b.scope.equals(s)) instance = b = new Book(c.getApplicationContext(), s);
        return b;
    }
    Book(Context c, String s) { super(c, "journal" + s + ".db", null, 1); ctx = c; scope = s; }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE settings(k TEXT PRIMARY KEY,v TEXT NOT NULL)");
        // UNIQUE(day,tag) makes two rules with the same key that both apply on one day fail the
        // insert, aborting initialize's whole transaction.
        db.execSQL("CREATE TABLE slots(id TEXT PRIMARY KEY,day INTEGER NOT NULL,tag TEXT NOT NULL,"
                + "variant TEXT NOT NULL,title TEXT NOT NULL,due INTEGER NOT NULL,optional INTEGER NOT NULL,"
                + "version INTEGER NOT NULL DEFAULT 1,snooze INTEGER NOT NULL DEFAULT 0,fired INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE(day,tag))");
        // UNIQUE(slot,kind) allows one item per kind in a slot, so primary finds at most one drink
        // row.
        db.execSQL("CREATE TABLE items(id TEXT PRIMARY KEY,slot TEXT NOT NULL REFERENCES slots(id),"
                + "kind TEXT NOT NULL,title TEXT NOT NULL,detail TEXT NOT NULL,"
                + "state TEXT NOT NULL DEFAULT 'pending' CHECK(state IN ('pending','done','skipped')),"
                + "actual INTEGER NOT NULL DEFAULT 0,edited INTEGER NOT NULL DEFAULT 0,"
                + "UNIQUE(slot,kind))");
        db.execSQL("CREATE TABLE photos(id TEXT PRIMARY KEY,item TEXT NOT NULL REFERENCES items(id),"
                + "stamp INTEGER NOT NULL)");
        db.execSQL("CREATE INDEX actions_by_slot ON items(slot)");
        db.execSQL("CREATE INDEX photos_by_item ON photos(item)");
        db.execSQL("CREATE INDEX schedule_by_time ON slots(due)");
    }
    /**
     * With foreign keys enforced on every connection, items must be deleted before their slots,
     * which applyDraft does.
     */
    @Override public void onConfigure(SQLiteDatabase db) { db.setForeignKeyConstraintsEnabled(true); }
    @Override public void onUpgrade(SQLiteDatabase db,int was,int now){throw new IllegalStateException("此版本无法升级该数据格式");}

    Cursor rows(String q,String... a){return getReadableDatabase().rawQuery(q,a);}
    /**
     * Returns column 0 of the first row, or d when there are no rows; the cursor is closed either
     * way.
     */
    String scalar(String q,String d,String... a){try(Cursor c=rows(q,a)){return c.moveToFirst()?c.getString(0):d;}}
    String get(String k,String d){return scalar("SELECT v FROM settings WHERE k=?",d,k);}
    /**
     * INSERT OR REPLACE turns put into an upsert keyed by k.
     */
    void put(String k,String v){getWritableDatabase().execSQL("INSERT OR REPLACE INTO settings(k,v) VALUES(?,?)",new Object[]{k,v});}

    boolean ready(){return !get("start","").isEmpty();}
    /**
     * Before a plan exists, start and zone fall back to today's date and the system default zone.
     */
    LocalDate start(){return LocalDate.parse(get("start",Timing.date(ZoneId.systemDefault()).toString()));}
    ZoneId zone(){return ZoneId.of(get("zone",ZoneId.systemDefault().getId()));}
    int today(){return Timing.day(start(),Timing.date(zone()));}

    static String read(InputStream input,int max)throws IOException{
        // The input stream is a resource here, so it is closed on return or failure; reads use
        // 8192-byte chunks and stop as soon as the total would pass max, e.g. 999000 bytes read
        // plus an 8192-byte chunk with max 1000000 throws before writing.
        try(InputStream in=input; ByteArrayOutputStream out=new ByteArrayOutputStream()){
            byte[] b=new byte[8192]; for(int n;(n=in.read(b))!=-1;){if(out.size()+n>max)throw new IOException("文件太大");out.write(b,0,n);}
            return out.toString("UTF-8");
        }
    }
    String asset(String name)throws IOException{return read(ctx.getAssets().open(name),1_000_000);}
    static String uid(){return UUID.randomUUID().toString();}

    /**
     * Everything after the format checks runs in one transaction, so a bad rule, out-of-range
     * count or constraint failure leaves neither settings nor rows behind.
     */
    void initialize(String json,LocalDate first,String bed,int offset)throws Exception{
        JSONArray rules=new JSONObject(json).getJSONArray("rules");
        if(new JSONObject(json).getInt("format")!=1||rules.length()<1||rules.length()>500)throw new IOException("未知模板格式");
        // Parsing bed only validates it; the zone in effect now is stored and fixed into every due
        // value.
        LocalTime.parse(bed); ZoneId zone=ZoneId.systemDefault();
        SQLiteDatabase db=getWritableDatabase(); db.beginTransaction();
        try{
            // Checked inside the transaction, so initializing a journal that already has a start
            // date fails without changes.
            if(ready())throw new IOException("当前设备已有方案");
            put("start",first.toString());put("zone",zone.getId());put("bed",bed);put("offset",offset+"");
            put("bell","1");put("snooze","10");put("food","0");
            // Plan length is the largest to across rules: rules ending on 14 and 28 give 28 days.
            int selected=0,max=0; for(int i=0;i<rules.length();i++)max=Math.max(max,rules.getJSONObject(i).getInt("to"));
            if(max<1||max>365)throw new IOException("方案周期需在 1–365 天之间");put("duration",max+"");
            for(int day=1;day<=max;day++)for(int i=0;i<rules.length();i++){
                JSONObject r=rules.getJSONObject(i); int from=r.getInt("from"),to=r.getInt("to");String parity=r.getString("parity");
                // This check runs inside the day loop before applies, so on day 1 every rule is
                // validated.
                if(from<1||to>365||from>to||!Arrays.asList("all","odd","even").contains(parity))throw new IOException("日期规则错误");
                if(!Timing.applies(day,from,to,parity))continue;
                String sid=uid(),key=r.getString("key"),at=r.getString("time");
                // A rule whose time is "bed" uses the stored bedtime with the bed flag and offset;
                // any other value is used as the time itself.
                long due=Timing.time(first.plusDays(day-1),"bed".equals(at)?bed:at,zone,"bed".equals(at),offset);
                // variant stores the rule's index, which recipe and snapshot use to group slots
                // made by the same rule.
                db.execSQL("INSERT INTO slots(id,day,tag,variant,title,due,optional) VALUES(?,?,?,?,?,?,?)",
                        new Object[]{sid,day,key,i+"",r.getString("label"),due,r.optBoolean("optional")?1:0});
                JSONArray items=r.getJSONArray("actions");if(items.length()<1||items.length()>12)throw new IOException("每个时段需有 1–12 个项目");
                for(int a=0;a<items.length();a++){JSONObject it=items.getJSONObject(a);db.execSQL("INSERT INTO items(id,slot,kind,title,detail) VALUES(?,?,?,?,?)",
                        new Object[]{uid(),sid,it.getString("key"),it.getString("title"),it.getString("detail")});}
                selected++;
            }
            if(selected==0)throw new IOException("模板没有任何安排");
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }

    /**
     * Effective time is the later of due and snooze, so snooze 0 leaves due in charge; only
     * non-optional, unfired slots with a pending item at or after earliest qualify, ties broken by
     * day then tag.
     */
    Cursor next(long earliest){
        return rows("SELECT s.id,s.title,MAX(s.due,s.snooze) AS at,s.version,s.day FROM slots s "
                + "WHERE s.optional=0 AND s.fired=0 AND "+LIVE+" AND MAX(s.due,s.snooze)>=CAST(? AS INTEGER) "
                +"ORDER BY at,s.day,s.tag LIMIT 1","" +earliest);
    }
    String primary(String slot){return scalar("SELECT id FROM items WHERE slot=? AND kind='drink' AND state='pending'","", slot);}

    /**
     * Item update and slot bookkeeping share one transaction, so the slot never disagrees with its
     * items.
     */
    void mark(String itemId,String state,long actual){
        if(!Arrays.asList("pending","done","skipped").contains(state))throw new IllegalArgumentException();
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try{db.execSQL("UPDATE items SET state=?,actual=?,edited=? WHERE id=?",
                new Object[]{state,state.equals("done")?actual:0,Timing.now(),itemId});
            String slot=scalar("SELECT slot FROM items WHERE id=?","",itemId);
            // Reopening clears fired only if due is still ahead and bumps the version; a handled
            // drink item closes the slot at once, other kinds only when no pending item remains,
            // and otherwise the slot and its version stay as they are.
            if(state.equals("pending"))db.execSQL("UPDATE slots SET fired=CASE WHEN due>? THEN 0 ELSE fired END,version=version+1 WHERE id=?",
                    new Object[]{Timing.now(),slot});
            else if(scalar("SELECT kind FROM items WHERE id=?","",itemId).equals("drink")
                    ||scalar("SELECT COUNT(*) FROM items WHERE slot=? AND state='pending'","0",slot).equals("0"))
                db.execSQL("UPDATE slots SET fired=1,snooze=0,version=version+1 WHERE id=?", new Object[]{slot});
            db.setTransactionSuccessful();
        }finally{db.endTransaction();}
        // Queued after the commit, outside the transaction.
        JournalJob.queue(ctx);
    }
    boolean snooze(String slot,int version,long at){
        // A snooze applies only if the caller's version is current and the slot is still live,
        // e.g. version 3 sent after mark bumped it to 4 updates nothing and returns false.
        SQLiteStatement s=getWritableDatabase().compileStatement(
                "UPDATE slots SET fired=0,snooze=?,version=version+1 WHERE id=? AND version=? AND "+LIVE.replace("s.id","?"));
        try{s.bindLong(1,at);s.bindString(2,slot);s.bindLong(3,version);s.bindString(4,slot);
            return s.executeUpdateDelete()==1;}finally{s.close();}
    }
    void rescheduleTimes(String tag,int from,String at,boolean fixed,int offset){
        // Only slots from day from on whose items are all pending and photo-free get a new due;
        // their version bumps and fired and snooze clear so next offers them again.
        LocalTime.parse(at);SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try(Cursor c=rows("SELECT id,day FROM slots WHERE tag=? AND day>=CAST(? AS INTEGER)"
                +" AND NOT EXISTS(SELECT 1 FROM items i WHERE i.slot=slots.id AND (i.state!='pending'"
                +" OR EXISTS(SELECT 1 FROM photos WHERE item=i.id)))",tag,""+from)){
            while(c.moveToNext())db.execSQL("UPDATE slots SET due=?,version=version+1,fired=0,snooze=0 WHERE id=?",
                    new Object[]{Timing.time(start().plusDays(c.getInt(1)-1),at,zone(),fixed,offset),c.getString(0)});
            // Storing bed and offset lets applyDraft compute later bedtime slots from the new
            // values.
            if(fixed){put("bed",at);put("offset",offset+"");} db.setTransactionSuccessful();
        }finally{db.endTransaction();}
    }
    /**
     * Updates the detail of kind-tag items in untouched slots from day from on that share the
     * given slot's variant, bumping each slot's version; returns the count updated.
     */
    int recipe(String slot,String tag,int from,String detail){
        String variant=scalar("SELECT variant FROM slots WHERE id=?","",slot);SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        try(Cursor c=rows("SELECT i.id,s.id FROM items i JOIN slots s ON s.id=i.slot WHERE s.variant=? AND s.day>=CAST(? AS INTEGER)"
                + " AND i.kind=? AND NOT EXISTS(SELECT 1 FROM items x WHERE x.slot=s.id AND (x.state!='pending'"
                + " OR EXISTS(SELECT 1 FROM photos p WHERE p.item=x.id)))",variant,""+from,tag)){
            int n=0; while(c.moveToNext()){db.execSQL("UPDATE items SET detail=? WHERE id=?",new Object[]{detail,c.getString(0)});
                db.execSQL("UPDATE slots SET version=version+1 WHERE id=?",new Object[]{c.getString(1)});n++;} db.setTransactionSuccessful();return n;
        }finally{db.endTransaction();}
    }
    int duration(){return Integer.parseInt(get("duration","60"));}

    JSONObject snapshot()throws Exception{
        Map<String,JSONObject>m=new LinkedHashMap<>();
        // Rebuilds rules by walking slots in day order and folding each into an entry keyed by
        // variant, time and actions.
        try(Cursor s=rows("SELECT id,day,tag,title,due,optional,variant FROM slots ORDER BY day,due")){while(s.moveToNext()){
            JSONArray as=new JSONArray();
            try(Cursor a=rows("SELECT kind,title,detail FROM items WHERE slot=? ORDER BY rowid",s.getString(0))){ while(a.moveToNext())
                as.put(new JSONObject().put("key",a.getString(0)).put("title",a.getString(1)).put("detail",a.getString(2)));}
            // Tag "bed" maps back to "bed"; other slots get their due as local time in the stored
            // zone.
            int day=s.getInt(1);String tag=s.getString(2),time=tag.equals("bed")?"bed":Instant.ofEpochMilli(s.getLong(4)).atZone(zone()).toLocalTime().toString();
            String key=s.getString(6)+"|"+time+"|"+as;JSONObject e=m.get(key);
            // A slot extends its entry when it follows an all-parity run by one day, or comes two
            // days after a single-day or parity run: from 3 to 3 then day 5 gives parity odd and
            // to 5.
            if(e!=null&&(day-e.getInt("to")==1&&e.optString("parity").equals("all")
                    ||day-e.getInt("to")==2&&(e.getInt("from")==e.getInt("to")||!e.optString("parity").equals("all")))){
                if(day-e.getInt("to")==2)e.put("parity",day%2==0?"even":"odd");
                e.put("to",day);}
            else{JSONObject next=new JSONObject().put("from",day).put("to",day).put("key",tag).put("label",s.getString(3))
                .put("time",time).put("optional",s.getInt(5)==1).put("parity","all").put("actions",as);
                // A break moves the old entry under a fresh key and the new entry takes over the
                // key's position, so rules are not strictly in day order.
                if(e!=null)m.put("saved:"+uid(),e);m.put(key,next);}}}
        return new JSONObject().put("format",1).put("rules",new JSONArray(m.values()));
    }

    /** Schedule-only revision: pending, untouched rows from today on are replaced; other rows stay. */
    String applyDraft(JSONObject draft)throws Exception{
        SQLiteDatabase db=getWritableDatabase();db.beginTransaction();
        // Days before today, or before day 1, are never rebuilt.
        try{int days=Math.max(1,today()), added=0, max=0;JSONArray rules=draft.getJSONArray("rules");
            if(draft.getInt("format")!=1||rules.length()==0)throw new IOException("方案为空");
            for(int i=0;i<rules.length();i++)max=Math.max(max,rules.getJSONObject(i).getInt("to"));
            // The draft must reach at least today's plan day and at most 365.
            if(max>365||max<days)throw new IOException("请核对方案周期和本机开始日");
            // keep selects slots from days on whose items are all pending, never edited and
            // photo-free; these are deleted and rebuilt.
            String keep="day>=? AND NOT EXISTS(SELECT 1 FROM items i WHERE i.slot=slots.id AND (i.state!='pending'"
                    +" OR i.edited!=0 OR EXISTS(SELECT 1 FROM photos p WHERE p.item=i.id)))";
            // Items go first because foreign keys block deleting slots they still reference.
            db.delete("items","slot IN (SELECT id FROM slots WHERE "+keep+")",new String[]{""+days});
            db.delete("slots",keep,new String[]{""+days});
            for(int i=0;i<rules.length();i++){
                JSONObject r=rules.getJSONObject(i);String key=r.getString("key"),time=r.getString("time");
                JSONArray as=r.getJSONArray("actions");if(as.length()<1||as.length()>12)throw new IOException("事项数量错误");
                // A day whose tag already has a surviving slot is skipped, so touched slots are
                // not duplicated.
                for(int day=days;day<=r.getInt("to");day++)if(Timing.applies(day,r.getInt("from"),r.getInt("to"),r.getString("parity"))
                        &&scalar("SELECT id FROM slots WHERE day=? AND tag=?","",""+day,key).isEmpty()){
                    // Bedtime and offset come from settings, with "00:30" and 1 when unset.
                    boolean fixed=time.equals("bed");long due=Timing.time(start().plusDays(day-1),fixed?get("bed","00:30"):time,
                            zone(),fixed,Integer.parseInt(get("offset","1")));String sid=uid();
                    db.execSQL("INSERT INTO slots(id,day,tag,variant,title,due,optional) VALUES(?,?,?,?,?,?,?)",
                            new Object[]{sid,day,key,i+"",r.getString("label"),due,r.optBoolean("optional")?1:0});
                    for(int a=0;a<as.length();a++){JSONObject it=as.getJSONObject(a);db.execSQL("INSERT INTO items(id,slot,kind,title,detail) VALUES(?,?,?,?,?)",
                            new Object[]{uid(),sid,it.getString("key"),it.getString("title"),it.getString("detail")});}added++;}
            }
            // Duration covers both the draft and any surviving later day; the armed setting is
            // cleared.
            put("duration",Math.max(max,Integer.parseInt(scalar("SELECT COALESCE(MAX(day),0) FROM slots","0")))+"");put("armed","");
            db.setTransactionSuccessful();return "已安排 "+added+" 个时段，历史记录及已操作时段保持不变";
        }finally{db.endTransaction();}
    }
}
