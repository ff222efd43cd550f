package ncr.res.giftcard.toppan.dao;

import java.sql.SQLException;

import ncr.res.giftcard.toppan.model.Message;

/**
 * 障害電文の保存先
 *   TXL_CARD_FAILURE
 */
public interface ITxlCardFailureDAO {
    /**
     * 電文を保存
     * @param request : 保存する電文
     * @throws java.sql.SQLException
     */
    void storeRequest(Message request) throws SQLException;

    /**
     * 電文の状態を更新する
     * @param id : 保存電文のPrimary Key
     * @param status : 取り消し状態フラグ(0:未確定, 1:取り消し済み, 2:期限切れ)
     * @param response : センターレスポンス電文
     * @throws java.sql.SQLException
     */
    void updateStore(int id, int status, Message response) throws SQLException;

    /**
     * 未取消の電文を読み込む
     * @param msg : 読み込んだ電文の格納先
     * @return key、読み取りなしの場合は -1
     * @throws java.sql.SQLException
     */
    int readUnsent(Message msg) throws SQLException;
}
