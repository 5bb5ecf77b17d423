package unnamed;

import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

/**
 * A linked cloud-storage account as kept in the user's account records: type 1 Dropbox, 2
 * OneDrive, 3 Google Drive; the account's user id, its tokens and when it was added.
 */
public class CloudAccount {
    public int type;
    public String userid;
    public String accessToken;
    public String refreshToken;
    public Object dateAdded;

    /** For the database's record mapping. */
    public CloudAccount() {
    }

    public CloudAccount(int type, String userid) {
        this.type = type;
        this.userid = userid;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    /** The record's fields; a new record gets the server's time as its date added. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("type", type);
        map.put("userid", userid);
        if (accessToken != null) {
            map.put("accessToken", accessToken);
        }
        if (refreshToken != null) {
            map.put("refreshToken", refreshToken);
        }
        map.put("dateAdded", dateAdded != null ? dateAdded : ServerValue.TIMESTAMP);
        return map;
    }
}
