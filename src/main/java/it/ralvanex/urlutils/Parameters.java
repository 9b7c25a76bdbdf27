package it.ralvanex.urlutils;

public class Parameters {

    private String nama;
    private String value;

    public Parameters() {
    }

    public Parameters(String name, String value) {
        this.nama = name;
        this.value = value;
    }

    public String getNama() {
        return nama;
    }

    public void setNama(String nama) {
        this.nama = nama;
    }

    public String getName() {
        return nama;
    }

    public void setName(String name) {
        this.nama = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
