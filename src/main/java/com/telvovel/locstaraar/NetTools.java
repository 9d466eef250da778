/*
 * Runs an RxJava Observable on the io scheduler and hands each emitted value to the listener on
 * the Android main thread, while any error becomes onFail with code 3. The subscription starts
 * inside the constructor, and cancel only drops the listener so that later results are ignored.
 */
package com.telvovel.locstaraar;

import com.telvovel.locstaraar.interfaces.INetworkListener;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

//使用RxJava进行网络任务处理请求 返回接口
public class NetTools<T> {
    private INetworkListener<T> mListener;

    public NetTools(Observable<T> observable, INetworkListener<T> listener) {
        this.mListener = listener;
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<T>() {
                    @Override
                    public void accept(T t) {
                        if (mListener != null) {
                            mListener.onData(t);
                        }
                    }
                }, new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        // The Throwable is not passed on, so every kind of error reaches the
                        // listener as the same code 3 and message.
                        if (mListener != null)
                            mListener.onFail(3, "网络请求失败");
                    }
                });
    }

    public void cancel() {
        // Nulling the listener makes both consumers skip their callbacks; the Observable
        // subscription itself is not disposed.
        mListener=null;
    }
}
