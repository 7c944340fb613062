package com.tordera.taxi.service;

parcelable LoginResult;
