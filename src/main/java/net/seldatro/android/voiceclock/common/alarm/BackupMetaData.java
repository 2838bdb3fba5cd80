/*
 * Carries a backup file's format version, creation time and memo between components as a
 * Parcelable. writeToParcel and the private Parcel constructor must handle the three fields in the
 * same order.
 */
package net.seldatro.android.voiceclock.common.alarm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 設定のバックアップファイルの基本情報(版数、作成日時、メモ)
 */
public class BackupMetaData implements Parcelable {

    /** ファイル形式の版数 */
    public int version;

    /** 作成日時(エポックからのミリ秒) */
    public long timeCreated;

    /** メモ */
    public String memo;

    public BackupMetaData() {
    }

    /**
     * Reads in exactly the order writeToParcel writes: int, then long, then string. Changing one
     * side without the other misreads every field after the change.
     */
    private BackupMetaData(final Parcel in) {
        version = in.readInt();
        timeCreated = in.readLong();
        memo = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeInt(version);
        dest.writeLong(timeCreated);
        dest.writeString(memo);
    }

    public static final Creator<BackupMetaData> CREATOR = new Creator<BackupMetaData>() {
        @Override
        public BackupMetaData createFromParcel(final Parcel in) {
            return new BackupMetaData(in);
        }

        @Override
        public BackupMetaData[] newArray(final int size) {
            return new BackupMetaData[size];
        }
    };
}
