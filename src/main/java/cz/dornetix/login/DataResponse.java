/*
 * Holds an HTTP status, an optional message and a body string. ApiClient.execute creates it, and
 * Parcelable lets it pass between Android components. writeToParcel and the private Parcel
 * constructor must keep the same field order: status, message, data. There are no setters, so the
 * values never change after construction.
 */
package cz.dornetix.login;

import android.os.Parcel;
import android.os.Parcelable;

class DataResponse implements Parcelable {

    public static final Parcelable.Creator<DataResponse> CREATOR = new Parcelable.Creator<DataResponse>() {
        @Override
        public DataResponse createFromParcel(Parcel parcel) {
            return new DataResponse(parcel);
        }

        @Override
        public DataResponse[] newArray(int size) {
            return new DataResponse[size];
        }
    };
    private String data;
    private String message;
    private int status;

    public int describeContents() {
        return 0;
    }

    public DataResponse(int status, String msg, String data) {
        this.status = status;
        this.message = msg;
        this.data = data;
    }

    private DataResponse(Parcel parcel) {
        this.status = parcel.readInt();
        this.message = parcel.readString();
        this.data = parcel.readString();
    }

    /**
     * Factory that matches the constructor; ApiClient passes a null message.
     */
    public static DataResponse create(int status, String message, String data) {
        return new DataResponse(status, message, data);
    }

    public String toString() {
        return "DataResponse [" + this.status + ": " + this.message + "], data: " + this.data;
    }

    public int getStatus() {
        return this.status;
    }

    public String getData() {
        return this.data;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.status);
        parcel.writeString(this.message);
        parcel.writeString(this.data);
    }
}
