/*
 * The date window of the monthly bonus: from a start day up to, but not including, an end day.
 */
package kd.fi.fircm.utils;

import java.sql.Date;
import java.time.LocalDate;

import kd.bos.algo.DataSet;
import kd.bos.orm.query.QFilter;

public class DateSpanUtils {

    /**
     * @return the filter start &lt;= field &lt; end
     */
    public static QFilter timeSection(String field, LocalDate start, LocalDate end) {
        return new QFilter(field, ">=", Date.valueOf(start)).and(new QFilter(field, "<", Date.valueOf(end)));
    }

    /**
     * @return the rows whose field lies in the same window as timeSection's
     */
    public static DataSet filterDataSet(DataSet dataSet, String field, LocalDate start, LocalDate end) {
        return dataSet.filter(String.format("%1$s >= '%2$s' and %1$s < '%3$s'", field, start, end));
    }
}
