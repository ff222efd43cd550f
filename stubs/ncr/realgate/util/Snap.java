/*
 * スタブ: 外部ライブラリ ncr.realgate.util の Snap の代わり。呼ばれるメンバーだけを持つ。
 */
package ncr.realgate.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Date;

/**
 * ダンプをファイルに追記する
 */
public class Snap {
    /**
     * ダンプの書き込み先(ファイルと位置)
     */
    public static class SnapInfo {
        final String file;
        final long position;

        SnapInfo(String file, long position) {
            this.file = file;
            this.position = position;
        }

        @Override
        public String toString() {
            return file + "@" + position;
        }
    }

    final File file;

    /**
     * コンストラクタ
     * @param path : ダンプファイル
     */
    public Snap(String path) {
        this.file = new File(path);
    }

    /**
     * 例外のスタックトレースを書き込む
     */
    public SnapInfo write(String name, Exception e) {
        StringWriter trace = new StringWriter();
        e.printStackTrace(new PrintWriter(trace));
        byte[] bytes = trace.toString().getBytes();
        return write(name, bytes, 0, bytes.length);
    }

    /**
     * バイト列を書き込む
     */
    public synchronized SnapInfo write(String name, byte[] data, int offset, int length) {
        file.getAbsoluteFile().getParentFile().mkdirs();
        long position = file.length();
        try (FileOutputStream os = new FileOutputStream(file, true)) {
            os.write((new Date() + " " + name + " " + length + "\n").getBytes());
            os.write(data, offset, length);
            os.write('\n');
        } catch (IOException e) {
            return null;
        }
        return new SnapInfo(file.getPath(), position);
    }
}
