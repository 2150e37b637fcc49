// Stand-in for the platform's DateTimeEdit: a date-time field's editor; the related date is what its picker starts
// from. The stand-in's user types dates, so it is only kept.
package kd.bos.form.field;

public class DateTimeEdit extends FieldEdit {
    private String relatedDate;

    public void setRelatedDate(String relatedDate) {
        this.relatedDate = relatedDate;
    }
}
