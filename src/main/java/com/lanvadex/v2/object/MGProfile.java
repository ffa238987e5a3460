/*
 * Stores the local user's profile row through ORMLite, keyed by email, which cannot be null.
 * Besides identity and contact fields it holds a session token, host names, a key and iv as byte
 * arrays, and a PIN. Only the PIN passes through MGEncryptionManager: setPin stores the encrypted
 * form and getPin decrypts it. Availability is a long time compared against the current clock in
 * milliseconds.
 */
package com.lanvadex.v2.object;

import com.google.common.base.Optional;
import com.google.common.base.Strings;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.lanvadex.v2.MGEncryptionManager;

@DatabaseTable
public class MGProfile {
    /**
     * Primary key set only by the String constructor or by ORMLite on load; canBeNull makes the
     * database reject a row without it.
     */
    @DatabaseField(id = true, generatedId = false, canBeNull = false)
    private String email;

    @DatabaseField
    private String firstName;

    @DatabaseField
    private String lastName;

    @DatabaseField
    private String role;

    @DatabaseField
    private String department;

    @DatabaseField
    private String phoneNumber;

    @DatabaseField
    private String pager;

    @DatabaseField
    private String jid;

    @DatabaseField
    private String profilePicture;

    @DatabaseField
    private String token;

    @DatabaseField
    private String xmppHost;

    @DatabaseField
    private String restHost;

    /**
     * Compared with System.currentTimeMillis in isAvailable, so the default 0 means available.
     */
    @DatabaseField
    private long availableAfter;

    /**
     * Kept as raw bytes; getKey and setKey pass the same array reference, so changing it changes
     * this profile.
     */
    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] key;

    @DatabaseField(dataType = DataType.BYTE_ARRAY)
    private byte[] iv;

    @DatabaseField
    private String pin;

    public MGProfile() {
        // Used by ormlite
    }

    public MGProfile(String email) {
        this.email = email;
    }

    public void setAvailableAfter(long time) {
        this.availableAfter = time;
    }

    public String getDepartment() {
        return department;
    }

    public String getEmail() {
        return email;
    }

    public String getFirstName() {
        return firstName;
    }

    public byte[] getIv() {
        return iv;
    }

    public String getJid() {
        return jid;
    }

    public byte[] getKey() {
        return key;
    }

    public String getLastName() {
        return lastName;
    }

    public String getPin() {
        // Decrypts on every call; the column holds only what setPin stored.
        return MGEncryptionManager.decrypt(pin);
    }

    public String getProfilePicture() {
        return profilePicture;
    }

    public String getRole() {
        return role;
    }

    public Optional<String> getTokenSafe() {
        // Wraps the token in a Guava Optional that is absent when the token is null; an empty
        // string still counts as present.
        return Optional.fromNullable(getToken());
    }

    public String getToken() {
        return token;
    }

    public boolean isAvailable() {
        // Strictly later: at exactly availableAfter the profile is still unavailable.
        return System.currentTimeMillis() > availableAfter;
    }

    public void setDepartment(String department) {
        this.department = department;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setIv(byte[] iv) {
        this.iv = iv;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public void setKey(byte[] key) {
        this.key = key;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setPager(final String pager) {
        this.pager = pager;
    }

    /**
     * Writes into the phoneNumber column.
     */
    public void setPhone(final String phone) {
        this.phoneNumber = phone;
    }

    public void setPin(String pin) {
        this.pin = MGEncryptionManager.encrypt(pin);
    }

    public void setProfilePicture(String profilePicture) {
        this.profilePicture = profilePicture;
    }

    public void setRole(String role) {
        this.role = role;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean hasValidEmail() {
        // Compares with the literal text "null", not a null reference, so a null email returns
        // true.
        return !"null".equals(getEmail());
    }

    public boolean hasPin() {
        // Decrypts the PIN first, then treats null or empty as no PIN.
        return !Strings.isNullOrEmpty(getPin());
    }
}
