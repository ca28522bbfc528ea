package com.pellarix.smsbackup;

/**
 * One sender of the SMS list: its phone number and the name shown for it.
 */
public class ContactsModel {

    private String name;
    private String phoneNo;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
