package fr.caldarix.models;

/**
 * Represents a ICModeleCarte in the app. It is characterized by a cleParam,
 * a description, a section, a row and a section libelle.
 */
public class ICModeleCarte {

    /**
     * section and row are plain ints that read 0 until set. sectionLibelle is kept separately and
     * is not derived from section, so setting one leaves the other unchanged.
     */
    private String cleParam;
    private String description;
    private String sectionLibelle;
    private int section;
    private int row;

    public ICModeleCarte() {

    }

    public String getCleParam() {
        return cleParam;
    }

    public void setCleParam(String cleParam) {
        this.cleParam = cleParam;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSectionLibelle() {
        return sectionLibelle;
    }

    public void setSectionLibelle(String sectionLibelle) {
        this.sectionLibelle = sectionLibelle;
    }

    public int getSection() {
        return section;
    }

    public void setSection(int section) {
        this.section = section;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }
}
