/*
 * Binds a single list row to a line chart whose points, colours, axis names and header come from
 * control-id fields of one Area. bindViewHolder takes the Area at the holder's adapter position
 * and uses its first field group. It styles and fills the header from the "GraphicHeader" field,
 * then looks up the other settings fields by id. It parses the "GraphicValue" JSON into DataPoint
 * objects, turns them into x-sorted chart entries, configures the axes, marker, data set and
 * optional custom legend, and sets the data. It finally collapses or restores the row from the
 * Area's visibility flag.
 */
package app.detail;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.zbra.androidlinq.Linq;

import com.solrabex.beam.R;
import com.solrabex.zenratro.restApi.models.boysController.Area;
import com.solrabex.zenratro.restApi.models.boysController.Attribute;
import com.solrabex.zenratro.restApi.models.boysController.Field;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.LegendEntry;
import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.EntryXComparator;
import com.github.mikephil.charting.utils.MPPointF;
import com.github.mikephil.charting.utils.Utils;
import com.google.gson.Gson;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.marshalchen.ultimaterecyclerview.UltimateDifferentViewTypeAdapter;
import com.marshalchen.ultimaterecyclerview.UltimateRecyclerviewViewHolder;
import com.marshalchen.ultimaterecyclerview.multiViewTypes.DataBinder;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GraphicDataBinder extends DataBinder<GraphicDataBinder.GraphicViewHolder> {
    private List<Area> areas;
    private UltimateDifferentViewTypeAdapter adapter;
    private Integer sectionId;
    private Context context;

    /**
     * One chart point as read from the GraphicValue JSON array; the SerializedName keys XLabel,
     * YLabel, X and Y map the JSON names onto these fields. Expose has no effect with the plain
     * new Gson() used in bindViewHolder.
     */
    class DataPoint{
        @Expose
        @SerializedName("XLabel")
        public String xLabel;
        @Expose
        @SerializedName("YLabel")
        public String yLabel;
        @Expose
        @SerializedName("X")
        public Integer xValue;
        @Expose
        @SerializedName("Y")
        public Integer yValue;
    }

    public GraphicDataBinder(UltimateDifferentViewTypeAdapter adapter, List<Area> areas, Integer sectionId, Context context) {
        super(adapter);
        this.areas = areas;
        this.adapter = adapter;
        this.sectionId = sectionId;
        this.context = context;
    }

    /**
     * Caches the chart and header views found in detail_template_1_graphic so each bind does no
     * view lookups.
     */
    static class GraphicViewHolder extends UltimateRecyclerviewViewHolder {
        View view;
        LineChart chart;
        TextView headerText;
        RelativeLayout headerPanel;

        public GraphicViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            chart = itemView.findViewById(R.id.lineChart);
            headerText = itemView.findViewById(R.id.txtHeader1);
            headerPanel = itemView.findViewById(R.id.PnlHeader1);
        }
    }

    @Override
    public GraphicDataBinder.GraphicViewHolder newViewHolder(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.detail_template_1_graphic, parent, false);
        return new GraphicDataBinder.GraphicViewHolder(view);
    }

    /**
     * Setting fields are matched by exact control id, and when several fields share an id the
     * first one in list order wins (firstOrNull). Every field must have a non-null control,
     * because each id predicate dereferences it.
     */
    @Override
    public void bindViewHolder(GraphicDataBinder.GraphicViewHolder holder, int position) {
        // The row is located through the holder's adapter position, not the position argument, so
        // areas needs an entry at that adapter position.
        int pos = holder.getAdapterPosition();
        // binding the header section
        List<Field> fields = areas.get(pos).fields.get(0);
        applyHeaderStyle(fields, "GraphicHeader", holder);
        bindHeaderText(fields, holder.headerText,"GraphicHeader");
        // extracting graphic data and chart settings


        Field graphicValueField = Linq.stream(fields)
                .where(f -> isGraphicValueField(f))
                .select(f -> asGraphicValueField(f))
                .firstOrNull();
        Field hasLabelField = Linq.stream(fields)
                .where(f -> isHasLabelField(f))
                .select(f -> asHasLabelField(f))
                .firstOrNull();
        Field lineColorField = Linq.stream(fields)
                .where(f -> isLineColorField(f))
                .select(f -> asLineColorField(f))
                .firstOrNull();
        Field axisXNameField = Linq.stream(fields)
                .where(f -> isAxisXNameField(f))
                .select(f -> asAxisXNameField(f))
                .firstOrNull();
        Field axisXColorField = Linq.stream(fields)
                .where(f -> isAxisXColorField(f))
                .select(f -> asAxisXColorField(f))
                .firstOrNull();
        Field axisYNameField = Linq.stream(fields)
                .where(f -> isAxisYNameField(f))
                .select(f -> asAxisYNameField(f))
                .firstOrNull();
        Field axisYColorField = Linq.stream(fields)
                .where(f -> isAxisYColorField(f))
                .select(f -> asAxisYColorField(f))
                .firstOrNull();
        // Without a GraphicValue field the chart is not configured at all, and only the header and
        // visibility steps affect the row.
        if (graphicValueField != null) {
            Type listType = new TypeToken<ArrayList<GraphicDataBinder.DataPoint>>() {}.getType();
            // Each JSON point needs numeric X and Y, because both are unboxed into floats for
            // Entry, and a null Integer would throw there.
            List<GraphicDataBinder.DataPoint> dataPoints = new Gson().fromJson(graphicValueField.control.text, listType);
            List<String> xLabels = new ArrayList<>()  ;
            List<String> yLabels = new ArrayList<>();
            List<Entry> entries = new ArrayList<>();
            List<String> xValues = new ArrayList<>();
            for (GraphicDataBinder.DataPoint d : dataPoints) {
                if (!TextUtils.isEmpty(d.xLabel)) {
                    xLabels.add(d.xLabel);
                }
                if (!TextUtils.isEmpty(d.yLabel)) {
                    yLabels.add(d.yLabel);
                }
                xValues.add(String.valueOf(d.xValue));
                entries.add(new Entry(d.xValue,d.yValue));
            }
            // Collections.sort is stable, so reversing first means points sharing an x end up in
            // the opposite of their JSON order. Example: (2,5),(1,3),(2,7) reverses to
            // (2,7),(1,3),(2,5) and sorts to (1,3),(2,7),(2,5).
            Collections.reverse(entries);
            Collections.sort(entries,new EntryXComparator());

            holder.chart.setDragEnabled(true);
            holder.chart.setScaleEnabled(true);
            holder.chart.setPinchZoom(true);
            XAxis xAxis = holder.chart.getXAxis();
            xAxis.setTextSize(11f);
            // The colour text must be a string Color.parseColor accepts, such as "#RRGGBB", or it
            // throws IllegalArgumentException; an empty or missing field keeps the library
            // default.
            if (axisXColorField != null && !TextUtils.isEmpty(axisXColorField.control.text))
                xAxis.setTextColor(Color.parseColor(axisXColorField.control.text));//the color of axis values
            xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
            // Only the size of xValues is used below, so this reversal does not change the result.
            Collections.reverse(xValues);
            // With force set to true, exactly one label per data point is drawn, evenly spaced
            // across the axis; 5 points give 5 labels.
            xAxis.setLabelCount(xValues.size(),true);

            xAxis.setGranularityEnabled(true);
            // A granularity of 1 keeps x labels on whole numbers when the user zooms in.
            xAxis.setGranularity(1);
            MarkerView mv = new GraphicDataBinder.ChartMarkerView(context, R.layout.custom_marker_view);
            mv.setChartView(holder.chart); // For bounds control
            holder.chart.setMarker(mv); // Set the marker to the chart
            AxisBase yAxis = holder.chart.getAxisLeft();
            // The y label count is the number of non-empty YLabel strings, not the number of
            // points.
            yAxis.setLabelCount(yLabels.size());
            YAxis rightAxis = holder.chart.getAxisRight();
            rightAxis.setEnabled(false);

            // After this reversal, axis value 1 shows the last non-empty YLabel of the JSON.
            // Example: labels Low, Mid, High become High, Mid, Low, so value 1 reads "High", 3
            // reads "Low", and 0 or 4 read "". The cast truncates, so 1.9 also maps to index 0.
            Collections.reverse(yLabels);
            if (yLabels.size()>0){
                yAxis.setValueFormatter(new ValueFormatter() {
                    @Override
                    public String getAxisLabel(float value, AxisBase axis) {
                        int index = (int) value - 1;
                        return index >= 0 && index < yLabels.size() ? yLabels.get(index) : "";
                    }
                });
                // A y granularity of 1 keeps ticks on whole values, which the index lookup above
                // relies on.
                yAxis.setGranularity(1);
            }

            // The data set's legend label is the AxisXName text, or "X" when that field is missing
            // or its text is empty.
            LineDataSet set =null;
            if (axisXNameField != null) {
                if (!TextUtils.isEmpty(axisXNameField.control.text)) {
                    set = new LineDataSet(entries,axisXNameField.control.text);
                }
                else {
                    set = new LineDataSet(entries,"X");
                }
            }
            else {
                set = new LineDataSet(entries,"X");
            }
            // The line and both circle colours share one value: the LineColor text when non-empty,
            // otherwise the fixed default #EC1B23.
            if (lineColorField != null) {
                if (!TextUtils.isEmpty(lineColorField.control.text)) {
                    set.setColor(Color.parseColor(lineColorField.control.text));
                    set.setCircleColor(Color.parseColor(lineColorField.control.text));
                    set.setCircleHoleColor(Color.parseColor(lineColorField.control.text));
                }
                else {
                    set.setColor(Color.parseColor("#EC1B23"));
                    set.setCircleColor(Color.parseColor("#EC1B23"));
                    set.setCircleHoleColor(Color.parseColor("#EC1B23"));
                }
            }
            else {
                set.setColor(Color.parseColor("#EC1B23"));
                set.setCircleColor(Color.parseColor("#EC1B23"));
                set.setCircleHoleColor(Color.parseColor("#EC1B23"));
            }
            set.setLineWidth(2f);
            set.setCircleHoleRadius(10f);
            set.setDrawCircles(true);
            set.setDrawCircleHole(true);
            // Point values are not printed; the marker view shows a value when a point is tapped
            // instead.
            set.setDrawValues(false);

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            // When both axis names are non-empty and both axis colour fields are present, a
            // two-entry legend replaces the default one. It shows the X name and colour, then the
            // Y name and colour.
            if (axisXNameField != null && axisYNameField != null && axisXColorField != null && axisYColorField != null
                    && !TextUtils.isEmpty(axisXNameField.control.text) && !TextUtils.isEmpty(axisYNameField.control.text)) {
                String[] values = new String[2];
                String[] colours = new String[2];
                values[0] = axisXNameField.control.text;
                values[1] = axisYNameField.control.text;
                colours[0] = axisXColorField.control.text;
                colours[1] = axisYColorField.control.text;
                Legend legend = holder.chart.getLegend();
                LegendEntry[] legendEntries = new LegendEntry[2];
                for (int i = 0; i < 2; i++) {
                    LegendEntry entry = new LegendEntry();
                    // A legend entry whose colour text is empty keeps LegendEntry's default form
                    // colour.
                    if (!TextUtils.isEmpty(colours[i]))
                        entry.formColor = Color.parseColor(colours[i]);
                    entry.label = values[i];
                    legendEntries[i] = entry;
                }
                legend.setCustom(legendEntries);
            }
             holder.chart.getDescription().setEnabled(false);
            dataSets.add(set);

            LineData data = new LineData(dataSets);

            // setData followed by notifyDataSetChanged makes the chart recompute its ranges from
            // the new entries, and invalidate then redraws it.
            holder.chart.setData(data);
            holder.chart.notifyDataSetChanged();
            holder.chart.invalidate();

        }


        // Runs whether or not chart data was found, so a hidden Area collapses even without a
        // GraphicValue field.
        hideIfInvisible(areas.get(holder.getAdapterPosition()).attribute, holder);
    }

    @Override
    public int getItemCount() {
        // Contributes one row to the multi-view-type adapter.
        return 1;
    }


    /**
     * The row is collapsed by setting its height to 0 rather than by changing visibility. Both
     * branches write the height, so a reused holder does not keep a collapsed height from an
     * earlier bind. The attribute must be non-null.
     */
    private void hideIfInvisible(Attribute attribute, GraphicDataBinder.GraphicViewHolder holder) {
        if (!attribute.visibility) {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = 0;
            holder.itemView.setLayoutParams(params);
        } else {
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            holder.itemView.setLayoutParams(params);
        }
    }

    /**
     * Exact, case-sensitive comparison of the field's control id.
     */
    private static boolean matchesControlStyle(String controlId, Field f) {
        return f.control.id.equals(controlId);
    }

    /**
     * Colours come from the matched field's control.attribute. An empty colour string leaves the
     * current panel background or text colour as it is.
     */
    private void applyHeaderStyle(List<Field> fields, String controlId, GraphicDataBinder.GraphicViewHolder holder) {
        Field headerStyleField = Linq.stream(fields)
                .where(f -> matchesControlStyle(controlId, f))
                .select(f -> asHeaderStyleField(f))
                .firstOrNull();
        if (headerStyleField != null
                && headerStyleField.control != null
                && headerStyleField.control.attribute != null) {

            if (!TextUtils.isEmpty(headerStyleField.control.attribute.backgroundColor))
                holder.headerPanel.setBackgroundColor(Color.parseColor(headerStyleField.control.attribute.backgroundColor));
            if (!TextUtils.isEmpty(headerStyleField.control.attribute.textColor))
                holder.headerText.setTextColor(Color.parseColor(headerStyleField.control.attribute.textColor));
        }
    }

    private static boolean matchesControlText(String controlId, Field f) {
        return f.control.id.equals(controlId);
    }

    /**
     * Unlike applyHeaderStyle, this reads the field's own attribute, not control.attribute.
     * Visibility is reset to VISIBLE first so a reused view shows again unless the attribute hides
     * it.
     */
    private void bindHeaderText(List<Field> fields, TextView headerText, String controlId) {
        Field headerTextField = Linq.stream(fields)
                .where(f -> matchesControlText(controlId, f))
                .select(f -> asHeaderTextField(f))
                .firstOrNull();
        if (headerTextField != null) {
            headerText.setText(headerTextField.control.text);
            headerText.setVisibility(View.VISIBLE);

            Attribute attr = headerTextField.attribute;
            if (attr != null) {
                if (!attr.visibility) headerText.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(headerTextField.attribute.textColor))
                    headerText.setTextColor(Color.parseColor(headerTextField.attribute.textColor));
            }
        }
    }

    /**
     * Each of these predicates tests one fixed control id with exact, case-sensitive equality.
     */
    private static boolean isGraphicValueField(Field f){
        return f.control.id.equals("GraphicValue");
    }

    private static boolean isHasLabelField(Field f){
        return f.control.id.equals("HasLabel");
    }

    private static boolean isLineColorField(Field f) {
        return f.control.id.equals("LineColor");
    }

    private static boolean isAxisXNameField(Field f) {
        return f.control.id.equals("AxisXName");
    }

    private static boolean isAxisYNameField(Field f) {
        return f.control.id.equals("AxisYName");
    }

    private static boolean isAxisXColorField(Field f) {
        return f.control.id.equals("AxisXColor");
    }

    private static boolean isAxisYColorField(Field f) {
        return f.control.id.equals("AxisYColor");
    }

    /**
     * The as* helpers return their argument unchanged, so each select step passes the matched
     * field through as is.
     */
    private static Field asHeaderStyleField(Field field){
        return field;
    }

    private static Field asHeaderTextField(Field field){
        return field;
    }

    private static Field asGraphicValueField(Field field){
        return field;
    }

    private static Field asHasLabelField(Field field){
        return field;
    }

    private static Field asLineColorField(Field field){
        return field;
    }

    private static Field asAxisXNameField(Field field) {
        return field;
    }

    private static Field asAxisYNameField(Field field) {
        return field;
    }

    private static Field asAxisXColorField(Field field) {
        return field;
    }

    private static Field asAxisYColorField(Field field) {
        return field;
    }

    /**
     * Inner class, so each instance is tied to this binder; created once per bind with the
     * binder's context.
     */
    class ChartMarkerView extends MarkerView {

        private TextView contentText;

        public ChartMarkerView(Context context, int layoutResource) {
            super(context, layoutResource);
            contentText = findViewById(R.id.tvContent);
        }

        // callbacks everytime the MarkerView is redrawn, can be used to update the
        // content (user-interface)
        @Override
        public void refreshContent(Entry e, Highlight h) {

            // set the entry to the content of the textview
            if (e instanceof CandleEntry) {

                CandleEntry ce = (CandleEntry) e;

                contentText.setText("" + Utils.formatNumber(ce.getHigh(), 0, true));
            } else {

                contentText.setText("" + Utils.formatNumber(e.getX(), 0, true));
            }

            // this will perform necessary layouting
            super.refreshContent(e, h);
        }

        @Override
        public MPPointF getOffset() {
            return new MPPointF(-(getWidth() / 2), -getHeight());
        }
    }
}
