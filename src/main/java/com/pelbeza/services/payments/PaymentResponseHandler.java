/*
 * Turns the HTTP outcome of one payment PUT into a message for the MultiplePaymentsService
 * Handler. Each instance is bound to one payment and its task index. onSuccess sends what 0 and
 * onFailure sends what 1, both with arg1 set to that index and a log text in obj. While the
 * service's Handler is still null, the result is dropped.
 */
package com.pelbeza.services.payments;

import android.os.Message;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.pelbeza.model.dto.PaymentListDto;

import cz.msebera.android.httpclient.Header;

class PaymentResponseHandler extends AsyncHttpResponseHandler {

    final MultiplePaymentsService serviceObj;
    final PaymentListDto dto;
    final int index;

    PaymentResponseHandler(MultiplePaymentsService serviceObj, PaymentListDto paymentWrapper, int index) {
        this.serviceObj = serviceObj;
        this.dto = paymentWrapper;
        this.index = index;
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        // obtainMessage takes a pooled message already targeted at this Handler, and sendMessage
        // queues it for handleMessage on the worker thread.
        if (serviceObj.handler != null) {
            Message msg = serviceObj.handler.obtainMessage();
            msg.obj = "Failed for payment id: " + dto.getPaymentId();
            msg.arg1 = index;
            msg.what = 1;
            serviceObj.handler.sendMessage(msg);
        }
    }

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        if (serviceObj.handler != null) {
            Message msg = serviceObj.handler.obtainMessage();
            msg.obj = "Success for payment id: " + dto.getPaymentId() + " server response: " + statusCode;
            msg.arg1 = index;
            msg.what = 0;
            serviceObj.handler.sendMessage(msg);
        }
    }
}
