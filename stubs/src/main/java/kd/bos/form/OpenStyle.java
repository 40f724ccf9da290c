/* Stand-in for the platform's open style of a shown form (returned by FormShowParameter.getOpenStyle()). */
package kd.bos.form;

public class OpenStyle {

    private ShowType showType;

    public ShowType getShowType() {
        return showType;
    }

    public void setShowType(ShowType showType) {
        this.showType = showType;
    }
}
