/*
 * Mutable holder for an address book record: id, name, type, owner, default password, state,
 * contact limit and two long time values. Every field starts at its Java default (0 or null) and
 * changes only through its paired setter, with no validation and no derived values.
 */
package com.renrabex.mpl.po;

public class AddressBook
{
    private int addressBookId;
    private String addressBookName;
    private int addressBookType;
    private int ownerId;
    /**
     * Stored and returned exactly as set; nothing here hashes or masks it.
     */
    private String defaultPassword;
    private int state;
    /**
     * No count is kept beside this limit, so nothing in this class enforces it.
     */
    private int maxContactCount;
    
    /**
     * The two times are stored independently; no code here compares them or sets one from the
     * other.
     */
    private long modifyTime;
    private long serverTime;    
    public long getModifyTime()
    {
        return modifyTime;
    }
    public void setModifyTime(long modifyTime)
    {
        this.modifyTime = modifyTime;
    }
    public long getServerTime()
    {
        return serverTime;
    }
    public void setServerTime(long serverTime)
    {
        this.serverTime = serverTime;
    }
    public int getAddressBookId()
    {
        return addressBookId;
    }
    public void setAddressBookId(int addressBookId)
    {
        this.addressBookId = addressBookId;
    }
    public String getAddressBookName()
    {
        return addressBookName;
    }
    public void setAddressBookName(String addressBookName)
    {
        this.addressBookName = addressBookName;
    }
    public int getAddressBookType()
    {
        return addressBookType;
    }
    public void setAddressBookType(int addressBookType)
    {
        this.addressBookType = addressBookType;
    }
    public int getOwnerId()
    {
        return ownerId;
    }
    public void setOwnerId(int ownerId)
    {
        this.ownerId = ownerId;
    }
    public String getDefaultPassword()
    {
        return defaultPassword;
    }
    public void setDefaultPassword(String defaultPassword)
    {
        this.defaultPassword = defaultPassword;
    }
    public int getState()
    {
        return state;
    }
    public void setState(int state)
    {
        this.state = state;
    }
    public int getMaxContactCount()
    {
        return maxContactCount;
    }
    public void setMaxContactCount(int maxContactCount)
    {
        this.maxContactCount = maxContactCount;
    }  
    
}
