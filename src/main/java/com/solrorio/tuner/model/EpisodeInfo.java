/*
 * Episode details that Gson reads from the JSON keys movie_image, plot, releasedate and tmdb_id;
 * Serializable.
 */
package com.solrorio.tuner.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EpisodeInfo implements Serializable {
	@SerializedName("movie_image")
	private String movieImage;
	
	@SerializedName("plot")
	private String plot;

	@SerializedName("releasedate")
	private String releasedate;
	
	@SerializedName("tmdb_id")
	private String tmdb_id;

	public String getMovieImage() {
		return movieImage;
	}



	public String getPlot() {
		return plot;
	}

	public void setMovieImage(String movieImage) {
		this.movieImage = movieImage;
	}

	

	/**
	 * Stores into plot, the value getPlot returns.
	 */
	public void setProt(String plot) {
		this.plot = plot;
	}

}
