package com.npaw.youbora.lib.communication
