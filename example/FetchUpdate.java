import com.lordalor.store.Updater;

import java.io.File;

/**
 * مثال: تحميل تحديث إلى مجلد مع التحقق من SHA-256.
 * التشغيل: java -cp target/classes example/FetchUpdate.java URL DIR SHA256
 */
public class FetchUpdate {
    public static void main(String[] args) throws Exception {
        File dir = new File(args[1]);
        dir.mkdirs();
        File out = Updater.cacheFile(dir, args[2], 0);
        String r = Updater.fetch(args[0], out, args[2], new Updater.Progress() {
            public void onPercent(int p) { System.out.print("\r" + p + "%"); }
            public void onBytes(long kb) { System.out.print("\r" + kb + " KB"); }
        });
        System.out.println();
        // OK هي النص الفارغ: نطبعها بين علامتي تنصيص
        System.out.println("result: \"" + r + "\"" + (Updater.OK.equals(r) ? " (OK)" : ""));
        if (Updater.OK.equals(r)) System.out.println(out + " sha256: " + Updater.sha256(out));
    }
}
