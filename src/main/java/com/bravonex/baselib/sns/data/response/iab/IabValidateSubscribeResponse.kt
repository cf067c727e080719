package com.bravonex.baselib.sns.data.response.iab

import com.bravonex.baselib.sns.data.response.SnsBaseResponse

/** The server's check of a subscription purchase; only code is read. */
class IabValidateSubscribeResponse : SnsBaseResponse()
