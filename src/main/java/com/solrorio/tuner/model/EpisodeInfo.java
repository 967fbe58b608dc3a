package com.solrorio.tuner.model;

import hc.b_2;

import java.io.Serializable;

/**
 * Holder of one episode's image, plot, release date and tmdb id.
 */
public class EpisodeInfo implements Serializable {
	@b_2("movie_image")
	private String movieImage;
	
	@b_2("plot")
	private String plot;

	@b_2("releasedate")
	private String releasedate;
	
	@b_2("tmdb_id")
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
	 * Sets the plot that getPlot returns.
	 */
	public void setProt(String plot) {
		this.plot = plot;
	}

}
