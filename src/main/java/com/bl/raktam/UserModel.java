/*
 * Holds one donor row from the search reply, with every field kept as reply text, including the
 * group code and distance.
 */
package com.bl.raktam;

public class UserModel {
    public String id;
    public String state;
    public String city;
    public String name;
    public String mobile;
    public String lastdate;
    public String bloodgroup;
    public String address;
    public String email;
    public String profilepic;
    public String distance;
    public String blooddonatebefore;
    public String diseasedesc;
}
