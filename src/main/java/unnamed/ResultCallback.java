/*
 * Callback that receives a result object together with its session.
 */
package unnamed;

public abstract interface ResultCallback
{
    public abstract void onResult(Object result, Session session);
}
