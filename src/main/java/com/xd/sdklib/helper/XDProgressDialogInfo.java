package com.xd.sdklib.helper;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable holder for progress dialog settings.
 */
public class XDProgressDialogInfo implements Parcelable {
    public static final Parcelable.Creator<XDProgressDialogInfo> CREATOR = new Parcelable.Creator<XDProgressDialogInfo>() {
        @Override
        public XDProgressDialogInfo createFromParcel(Parcel source) {
            return new XDProgressDialogInfo(source);
        }

        @Override
        public XDProgressDialogInfo[] newArray(int size) {
            return new XDProgressDialogInfo[size];
        }
    };
    private Context context;
    private String content;
    private boolean cancelable;
    private boolean isReturnButtonShow;

    /**
     * Gets context.
     *
     * @return the context
     */
    public Context getContext() {
        return context;
    }

    /**
     * Sets context.
     *
     * @param context the context
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Gets content.
     *
     * @return the content
     */
    public String getContent() {
        return content;
    }

    /**
     * Sets content.
     *
     * @param content the content
     */
    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Is cancelable boolean.
     *
     * @return the boolean
     */
    public boolean isCancelable() {
        return cancelable;
    }

    /**
     * Sets cancelable.
     *
     * @param cancelable the cancelable
     */
    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Is return button show boolean.
     *
     * @return the boolean
     */
    public boolean isReturnButtonShow() {
        return isReturnButtonShow;
    }

    /**
     * Sets return button show.
     *
     * @param returnButtonShow the return button show
     */
    public void setReturnButtonShow(boolean returnButtonShow) {
        isReturnButtonShow = returnButtonShow;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // An ordinary context is not Parcelable, so it is written as null, as a null one is.
        dest.writeParcelable(this.context instanceof Parcelable ? (Parcelable) this.context : null, flags);
        dest.writeString(this.content);
        // Booleans are stored as one byte each: 1 for true, 0 for false.
        dest.writeByte(this.cancelable ? (byte) 1 : (byte) 0);
        dest.writeByte(this.isReturnButtonShow ? (byte) 1 : (byte) 0);
    }

    /**
     * Instantiates a new Xd progress dialog info.
     */
    public XDProgressDialogInfo() {
    }

    /**
     * Instantiates a new Xd progress dialog info from a parcel.
     *
     * @param in the parcel to read from
     */
    protected XDProgressDialogInfo(Parcel in) {
        // Fields must be read in the same order writeToParcel writes them: context, content,
        // cancelable, then the return-button flag.
        this.context = (Context) in.readParcelable(Context.class.getClassLoader());
        this.content = in.readString();
        this.cancelable = in.readByte() != 0;
        this.isReturnButtonShow = in.readByte() != 0;
    }
}
