package com.tordera.taxi.service;

parcelable Result;
