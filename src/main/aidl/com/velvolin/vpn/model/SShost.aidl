package com.velvolin.vpn.model;

parcelable SShost;
