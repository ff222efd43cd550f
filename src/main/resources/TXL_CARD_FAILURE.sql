-- 障害電文を保存するテーブル (SQL Server)
create table TXL_CARD_FAILURE (
    id int identity primary key,
    createTime datetime not null,
    terminal char(30) not null,
    tx char(368) not null,
    state int not null, -- 0:未確定, 1:取り消し済み, 2:期限切れ
    centerStatus char(8) null -- エラーコード + サブエラーコード
);
