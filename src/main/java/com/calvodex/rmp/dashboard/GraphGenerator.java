/*
 * Builds a Highcharts options object for a single-series chart from a flat chartData JSON. Fields
 * of chartData are copied into nested chart, title, axis, series and tooltip sections. Fixed
 * settings are added alongside them: zoom on x, a reset-zoom button position, a top margin, hidden
 * credits, no legend and a maximum point width of 50.
 */
package com.calvodex.rmp.dashboard;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * Generator for highcharts json for bar charts
 */
public class GraphGenerator 
{
	/**
	 * JSONObject.get throws when a key is absent. height, title, categories, xTitle, yTitle, type,
	 * color, data and tooltip are therefore all required, and only gtype is optional.
	 */
	public static JSONObject generate(JSONObject chartData) throws Exception
	{
		JSONObject graphOptions = new JSONObject();
		JSONObject chart = new JSONObject();
		chart.put("height",chartData.get("height"));
		chart.put("zoomType","x");
		
		JSONObject resetZoomButton= new JSONObject();
		JSONObject position= new JSONObject();
		position.put("verticalAlign","top");
		// Puts the reset-zoom button at the top, shifted 10 up. The offset is given as the string
		// "-10".
		position.put("y","-10");
		resetZoomButton.put("position",position);
		
		chart.put("resetZoomButton",resetZoomButton);
		chart.put("marginTop",30);
		
		// Defaults to a column chart when gtype is absent. Note that the "type" key sets the
		// y-axis type, not the chart type.
		if(chartData.has("gtype"))
			chart.put("type", chartData.get("gtype"));
		else
			chart.put("type", "column");

		graphOptions.put("chart", chart);

		JSONObject title = new JSONObject();
			title.put("text", chartData.get("title"));
		graphOptions.put("title", title);

		JSONObject xAxis = new JSONObject();
					xAxis.put("categories", chartData.get("categories"));
		JSONObject xTitle = new JSONObject();
		xTitle.put("text", chartData.get("xTitle"));
			xAxis.put("title", xTitle);
		graphOptions.put("xAxis", xAxis);

		JSONObject yAxis = new JSONObject();
		JSONObject yTitle = new JSONObject();
			yTitle.put("text" , chartData.get("yTitle"));
			yAxis.put("title", yTitle);
			yAxis.put("lineWidth" , 1);
			yAxis.put("allowDecimals" , false);
			yAxis.put("type", chartData.get("type"));
			yAxis.put("tickInterval", .5);
		JSONObject yLabel = new JSONObject();	
			yLabel.put("enabled", true);
			
			String yFormatter = "function(){return (this.y%1!=0 ? Math.round(this.y) : this.y);}";
			yAxis.put("labels", yLabel);

		graphOptions.put("yAxis" , yAxis);

		JSONObject credits = new JSONObject();
		credits.put("enabled" , false);
		graphOptions.put("credits" , credits);
	
        JSONArray series = new JSONArray();
		JSONObject seriesData = new JSONObject();
			seriesData.put("color",chartData.get("color"));
			seriesData.put("showInLegend",false);
			seriesData.put("maxPointWidth", 50);
			seriesData.put("data",chartData.get("data"));
		
		graphOptions.put("series" , series.put(seriesData));
		JSONObject tooltip = new JSONObject();
		// The tooltip value is passed through unchanged as Highcharts' pointFormatter. A hideDelay
		// of 0 hides the tooltip as soon as the pointer leaves a point.
		tooltip.put("pointFormatter" , chartData.get("tooltip"));
		tooltip.put("hideDelay", 0);
		graphOptions.put("tooltip" , tooltip);
		return graphOptions;
	}
	
}
