package com.tordera.taxi.model;

parcelable Order;
