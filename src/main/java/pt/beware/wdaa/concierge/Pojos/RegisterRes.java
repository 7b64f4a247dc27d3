package pt.beware.wdaa.concierge.Pojos;

/**
 * Answer of the concierge registration: the user's concierge id and the name and code it keeps.
 */
public class RegisterRes {
    private int id;
    private String userName;
    private String userCode;

    public int getId() {
        return id;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserCode() {
        return userCode;
    }

    @Override
    public String toString() {
        return "RegisterRes{id=" + id + ", userName='" + userName + "', userCode='" + userCode + "'}";
    }
}
