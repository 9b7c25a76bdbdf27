package it.ralvanex.urlutils;

public class Parameters {

    private String nama;
    private String value;

    public Parameters() {
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
