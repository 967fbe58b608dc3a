package com.solrorio.tuner.model;

/**
 * Every field is text or a text array and starts null; nothing is parsed here.
 */
public class User_Info {

    public User_Info() {
    }

    public String username;

    public String password;

    public String auth;

    public String status;

    public String exp_date;

    public String is_trial;

    public String active_cons;

    public String created_at;

    public String max_connections;

    public String[] allowed_output_formats;

}
