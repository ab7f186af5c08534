/*
 * Holds a Chinese string together with its full pinyin, its T9 initials (jianpin) and the further
 * fields abc and quanpinDigit. toString prints only chinese, quanpin and jianpin.
 */
package com.renrabex.mpl.po;

public class PinyinObject
{
    private String chinese;
    private String jianpin;
    private String quanpin;
    private String abc;
    private String quanpinDigit;
    /**
     * Prints null fields as "null" and omits abc and quanpinDigit.
     */
    public String toString()
    {
        return "中文:" + chinese + ",全拼:" + quanpin + ",T9简拼:" + jianpin ;
    }

    public String getChinese()
    {
        return chinese;
    }

    public void setChinese(String chinese)
    {
        this.chinese = chinese;
    }

    public String getJianpin()
    {
        return jianpin;
    }

    public void setJianpin(String jianpin)
    {
        this.jianpin = jianpin;
    }

    public String getQuanpin()
    {
        return quanpin;
    }

    public void setQuanpin(String quanpin)
    {
        this.quanpin = quanpin;
    }

    public String getAbc()
    {
        return abc;
    }

    public void setAbc(String abc)
    {
        this.abc = abc;
    }

    
}
