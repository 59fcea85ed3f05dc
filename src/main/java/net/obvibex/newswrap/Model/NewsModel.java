package net.obvibex.newswrap.Model;

public class NewsModel {

    // Field names are the keys of the news items in the database
    private String n; // publisher
    private String t; // title
    private String u; // article URL
    private String ui; // image URL
    private String p; // published time, ISO-8601 UTC ending in Z

    public NewsModel() {
    }

    public String getN() {
        return n;
    }

    public void setN(String n) {
        this.n = n;
    }

    public String getT() {
        return t;
    }

    public void setT(String t) {
        this.t = t;
    }

    public String getU() {
        return u;
    }

    public void setU(String u) {
        this.u = u;
    }

    public String getUi() {
        return ui;
    }

    public void setUi(String ui) {
        this.ui = ui;
    }

    public String getP() {
        return p;
    }

    public void setP(String p) {
        this.p = p;
    }
}
