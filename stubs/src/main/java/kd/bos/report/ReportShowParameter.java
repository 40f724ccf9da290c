/* Stand-in for the platform type kd.bos.report.ReportShowParameter: opens a report form with its query parameter. */
package kd.bos.report;

import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {

    private ReportQueryParam queryParam;

    public ReportQueryParam getQueryParam() {
        return queryParam;
    }

    public void setQueryParam(ReportQueryParam queryParam) {
        this.queryParam = queryParam;
    }

    @Override
    public String toString() {
        return super.toString() + (queryParam == null ? "" : " filter " + queryParam.getFilter().getFilterItems());
    }
}
