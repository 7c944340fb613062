/*
 * Протокол терминала с диспетчерским сервером (Thrift поверх HTTP POST).
 * Времена передаются в секундах от начала эпохи.
 */
namespace java thrift.taxi

enum ErrorCode {
	UNKNOWN = 0,
	INVALID_AUTH = 1,
	AUTH_EXPIRED = 2
}

exception UserException {
	1: ErrorCode code,
	2: string message
}

exception NotFoundException {
	1: string identifier,
	2: string key
}

struct Tariff {
	1: i32 id,
	2: double fixedPrice,
	3: double hourPrice,
	4: double callPrice,
	5: double distancePrice,
	6: double timePrice
}

struct Order {
	1: i32 id,
	2: i32 tariffId,
	3: double latitude,
	4: double longitude,
	5: string address,
	6: string destination,
	7: i64 timestamp,
	8: i32 luggageType,
	9: i32 tripBusiness,
	10: i64 pulledUp,
	11: i64 tripStart,
	12: i64 tripEnd,
	13: i32 waitTime,
	14: i32 driveUp,
	15: i32 tripTime,
	16: i32 statusId
}

struct Location {
	1: double latitude,
	2: double longitude,
	3: double altitude,
	4: double speed,
	5: double accuracy,
	6: double bearing,
	7: double distance,
	8: i64 timestamp
}

struct Changes {
	1: string changeId,
	2: list<Order> addedOrders,
	3: list<i32> deletedOrders
}

struct Info {
	1: double balance
}

struct UpdateInfo {
	1: string version,
	2: string url
}

service TaxiService {
	string login(1: string refId, 2: string password) throws (1: UserException ue),
	void logout(1: string authToken) throws (1: UserException ue),
	Changes getChanges(1: string authToken) throws (1: UserException ue),
	void confirmChanges(1: string authToken, 2: string changeId) throws (1: UserException ue),
	UpdateInfo checkClientUpdate(1: string platform, 2: i16 major, 3: i16 minor, 4: i16 build, 5: i16 revision),
	string getProperty(1: string authToken, 2: string name) throws (1: UserException ue),
	Info getInfo(1: string authToken) throws (1: UserException ue)
}

service OrderStorage {
	void setStatus(1: string authToken, 2: i32 orderId, 3: i32 statusId, 4: i64 timestamp, 5: i32 driveUp,
			6: double distance, 7: i32 waitTime, 8: double price) throws (1: UserException ue, 2: NotFoundException nfe)
}

service TariffStorage {
	Tariff getTariff(1: string authToken, 2: i32 id) throws (1: UserException ue, 2: NotFoundException nfe)
}

service GpsTrackerService {
	void sendLocationList(1: string authToken, 2: list<Location> locations) throws (1: UserException ue)
}
