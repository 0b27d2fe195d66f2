package unnamed;

import java.io.Serializable;

/**
 * One contact of the agent, as the contact list service gives it (mobile, first_name, last_name,
 * nick_name, agent_id, id, favorite). Passed between screens as the "contact" extra.
 */
public class Contact implements Serializable {

    public String mobile;
    public String firstName = "";
    public String lastName = "";
    public String nickName = "";
    public String agentId = "";
    public String id = "";
    public String category;
    public boolean favorite;
    public boolean selected;

    public Contact(String mobile) {
        this.mobile = mobile;
    }

    /** Names given as null are kept as "", so the lists can sort and group on them. */
    public void setNames(String firstName, String lastName, String nickName) {
        this.firstName = firstName == null ? "" : firstName;
        this.lastName = lastName == null ? "" : lastName;
        this.nickName = nickName == null ? "" : nickName;
    }

    public void updateMobile(String mobile) {
        this.mobile = mobile;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getMobile() {
        return mobile;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getNickName() {
        return nickName;
    }

    public String getId() {
        return id;
    }

    /** The name the transfer result shows for this recipient. */
    public String getReference() {
        return nickName;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isSelected() {
        return selected;
    }
}
