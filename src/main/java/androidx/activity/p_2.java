/*
 * Abstract base holding flag a (false at first), supplier c and a CopyOnWriteArrayList of d_2
 * entries.
 */
package androidx.activity;

import api.ApiResponse;

import app.function.Func0;

import java.util.concurrent.CopyOnWriteArrayList;

public abstract class p_2 {
    public Func0<ApiResponse> c;
    public boolean a = false;
    public final CopyOnWriteArrayList<d_2> b = new CopyOnWriteArrayList<>();

    public abstract void a();
}
