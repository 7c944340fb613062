package com.tordera.taxi.service;

parcelable TariffResult;
