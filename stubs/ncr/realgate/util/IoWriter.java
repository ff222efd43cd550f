/*
 * スタブ: 外部ライブラリ ncr.realgate.util の IoWriter の代わり。呼ばれるメンバーだけを持つ。
 */
package ncr.realgate.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * ログを一行ずつファイルに追記する
 */
public class IoWriter {
    final File file;
    final String server;

    /**
     * コンストラクタ
     * @param path : ログフォルダ
     * @param server : サーバー名(ログファイル名にも使う)
     */
    public IoWriter(String path, String server) {
        this.file = new File(path, server + ".log");
        this.server = server;
    }

    /**
     * ログを一行書き込む
     */
    public synchronized void write(char type, String progName, String code, String message, Snap.SnapInfo... snaps) {
        StringBuilder line = new StringBuilder(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date()));
        line.append(' ').append(server).append(' ').append(type).append(' ').append(progName)
            .append(' ').append(code).append(' ').append(message);
        for (Snap.SnapInfo snap : snaps) {
            line.append(' ').append(snap);
        }
        file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line.append('\n').toString());
        } catch (IOException e) {
            // ignore
        }
    }
}
